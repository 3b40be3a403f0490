package com.galvavan.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.mpatric.mp3agic.ID3v24Tag
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** El arranque real: selector de carpeta, servidor en 127.0.0.1 y eventos hacia el WebView. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Sends a POST when a body is given and a GET otherwise, and returns the Content-Type with the
     * whole response body.
     */
    private fun http(url: String, body: String? = null) = (URL(url).openConnection() as HttpURLConnection).run {
        if (body != null) { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
        contentType to inputStream.use { it.readBytes() }
    }

    @Test fun startPicksFolderAndServesPageAndApi() {
        val mp3 = File(tmp.root, "a.mp3").apply {
            writeBytes(ID3v24Tag().apply { title = "Uno"; setAlbumImage(byteArrayOf(-1, -40, -1, 7), "image/jpeg") }.toBytes() + ByteArray(99))
        }
        val tree = StorageProvider.serve(tmp.root)
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val act = shadowOf(ctl.get())
        // No tree is stored yet, so onCreate has already asked for one.
        val pick = act.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        // Answering the picker stores the tree and reloads the page.
        act.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        // The WebView is the content view's only child, and its last URL is the server's base
        // address ending in "/".
        val web = shadowOf(ctl.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
        val url = web.lastLoadedUrl
        assertTrue(http(url).second.decodeToString().contains("function onEvent("))
        var lib: JSONObject
        // Polls every 20 ms until scanning is null.
        do { Thread.sleep(20); lib = JSONObject(http(url + "api/library").second.decodeToString()) } while (!lib.isNull("scanning"))
        val track = lib.getJSONArray("tracks").getJSONObject(0)
        assertEquals("Uno", track.getString("title"))
        val id = track.getString("id")
        // The audio comes back byte for byte, with the tag and padding included.
        assertArrayEquals(mp3.readBytes(), http(url + "api/audio/$id").second)
        assertEquals("image/jpeg", http(url + "api/cover/$id").first)
        http(url + "api/state", """{"cur":"$id"}""")
        assertEquals(id, JSONObject(http(url + "api/state").second.decodeToString()).getString("cur"))
        // Events are posted to the UI thread, so the main looper must run before
        // evaluateJavascript is recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.lastEvaluatedJavascript.startsWith("onEvent('"))
        assertEquals("Almacenamiento interno/", lib.getString("musicDir"))
        // "Cambiar carpeta" en la página abre otra vez el selector
        (web.getJavascriptInterface("Android") as MainActivity).pickFolder()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, act.nextStartedActivityForResult.intent.action)
        // destroy also stops the HTTP server.
        ctl.destroy()
    }
}
