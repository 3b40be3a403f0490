// Stand-in del proveedor de documentos del almacenamiento compartido del dispositivo
// (com.android.externalstorage.documents) sobre una carpeta de esta máquina: árbol
// "primary:", documentos "primary:" + ruta relativa. Es un ContentProvider simple que
// contesta las URI de DocumentsContract en su query de 5 argumentos (ver CONTEXT.md).
package com.galvavan.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import java.io.File

class StorageProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        val TREE: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:")
        lateinit var root: File

        /** Registra el proveedor sobre la carpeta dada y devuelve la URI del árbol. */
        fun serve(dir: File): Uri { root = dir; Robolectric.setupContentProvider(StorageProvider::class.java, AUTHORITY); return TREE }
    }

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).removePrefix("primary:"))

    private fun mime(f: File) = if (f.isDirectory) Document.MIME_TYPE_DIR
        else MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "application/octet-stream"

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): MatrixCursor {
        // Library solo pide los hijos de una carpeta, con sus columnas
        val cols = projection!!
        val c = MatrixCursor(cols)
        for (x in file(uri).listFiles()!!.sortedBy { it.name }) c.addRow(cols.map {
            when (it) {
                Document.COLUMN_DOCUMENT_ID -> "primary:" + x.relativeTo(root).invariantSeparatorsPath
                Document.COLUMN_DISPLAY_NAME -> x.name
                Document.COLUMN_MIME_TYPE -> mime(x)
                Document.COLUMN_LAST_MODIFIED -> x.lastModified()
                Document.COLUMN_SIZE -> x.length()
                else -> null
            }
        })
        return c
    }

    override fun getType(uri: Uri) = mime(file(uri))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
