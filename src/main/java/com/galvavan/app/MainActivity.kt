/*
 * Shows the app's HTML page in a WebView and serves it, along with a JSON, cover and audio API
 * backed by Library, from an embedded HTTP server on 127.0.0.1. onCreate must build library and
 * start the server before loading the URL, because serve reads library and the URL needs the
 * chosen port. Library events go back to the page as onEvent calls on the UI thread. The page can
 * reopen the folder picker, and a picked tree is kept before the page reloads.
 */
package com.galvavan.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.DataInputStream

/** Arranque: la biblioteca, su API y la página en 127.0.0.1, mostrada en un WebView. */
class MainActivity : Activity() {
    private lateinit var library: Library
    private lateinit var web: WebView
    private lateinit var url: String

    /**
     * Port 0 lets the system pick a free port, which is read back in onCreate. Requests are served
     * on the server's threads, not the UI thread.
     */
    private val server = object : NanoHTTPD("127.0.0.1", 0) {
        override fun serve(s: IHTTPSession): Response {
            val p = s.uri
            // The id is the last path segment, so "/api/audio/abc" gives "abc".
            fun id() = p.substringAfterLast('/')
            fun notFound() = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "")
            return when {
                p == "/" -> newFixedLengthResponse(Response.Status.OK, "text/html", assets.open("index.html").reader().readText())
                // The cover and audio prefixes must be tested before the generic "/api/" branch,
                // which would otherwise take them.
                p.startsWith("/api/cover/") -> library.cover(id())?.let { (b, mime) ->
                    newFixedLengthResponse(Response.Status.OK, mime, ByteArrayInputStream(b), b.size.toLong())
                } ?: notFound()
                p.startsWith("/api/audio/") -> library.track(id())?.let {
                    newChunkedResponse(Response.Status.OK, contentResolver.getType(it.uri), contentResolver.openInputStream(it.uri))
                } ?: notFound()
                p.startsWith("/api/") -> {
                    // Reads exactly Content-Length bytes, blocking until they arrive. If the
                    // header is missing or not a number, the body is empty.
                    val body = ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0).also { DataInputStream(s.inputStream).readFully(it) }
                    // Every reply from handle is sent with status OK, and errors travel inside the
                    // JSON as an "error" field.
                    newFixedLengthResponse(Response.Status.OK, "application/json", library.handle(s.method.name, p, String(body)))
                }
                else -> notFound()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        library = Library(this)
        // The server must be started before listeningPort holds the real port.
        server.start()
        url = "http://127.0.0.1:${server.listeningPort}/"
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.addJavascriptInterface(this, "Android")
        // value is pasted raw into the script, so it must be a valid JavaScript expression such as
        // JSON, while name sits inside single quotes.
        library.onEvent = { name, value -> runOnUiThread { web.evaluateJavascript("onEvent('$name', $value)", null) } }
        setContentView(web)
        web.loadUrl(url)
        // With no stored tree yet, the folder picker opens at once.
        if (library.getTree() == null) pickFolder()
    }

    /** Abre el selector de carpetas del sistema (también desde la página). */
    @JavascriptInterface
    fun pickFolder() = runOnUiThread { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Request code 1 is the one pickFolder uses.
        if (requestCode != 1 || resultCode != RESULT_OK || uri == null) return
        // A persistable read grant keeps the tree readable after the app restarts.
        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        library.setTree(uri)
        web.loadUrl(url)
    }

    override fun onDestroy() { server.stop(); super.onDestroy() }
}
