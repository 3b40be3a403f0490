// Stand-in del extractor de metadatos del dispositivo: sombra de Robolectric de
// MediaMetadataRetriever que lee la etiqueta ID3v2 del archivo con mp3agic y contesta
// las claves que pide Library, más la imagen incrustada.
package com.galvavan.app

import android.content.Context
import android.media.MediaMetadataRetriever as M
import android.net.Uri
import com.mpatric.mp3agic.ID3v2
import com.mpatric.mp3agic.ID3v2TagFactory
import com.mpatric.mp3agic.ID3v2TextFrameData
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(M::class)
class ShadowRetriever : ShadowMediaMetadataRetriever() {
    private var tag: ID3v2? = null

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        tag = try { ID3v2TagFactory.createTag(bytes) } catch (e: Exception) { null }
    }

    @Implementation
    override fun extractMetadata(key: Int): String? = tag?.run {
        when (key) {
            M.METADATA_KEY_TITLE -> title
            M.METADATA_KEY_ARTIST -> artist
            M.METADATA_KEY_ALBUM -> album
            M.METADATA_KEY_ALBUMARTIST -> albumArtist
            M.METADATA_KEY_CD_TRACK_NUMBER -> track
            M.METADATA_KEY_DISC_NUMBER -> partOfSet
            M.METADATA_KEY_YEAR -> year
            M.METADATA_KEY_DATE -> date
            // el texto tal cual, como el del dispositivo: un código numérico queda sin traducir
            M.METADATA_KEY_GENRE -> (frameSets["TCON"] ?: frameSets["TCO"])?.frames?.get(0)?.let { ID3v2TextFrameData(false, it.data).text?.toString() }
            else -> null
        }
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = tag?.albumImage
}
