/*
 * Exercises Library through handle, the way the page calls it, on files written into a temporary
 * folder served as the document tree. Each test writes mp3, playlist or lyrics files, starts a
 * scan with POST /api/rescan and polls GET /api/library until scanning is null. It then checks
 * tracks, playlists, renames and state. Track ids come from Library.trackId of the relative path,
 * so tests address tracks without reading a listing first. Where a test checks what persists, it
 * builds a second Library(app).
 */
package com.galvavan.app

import com.mpatric.mp3agic.AbstractID3v2Tag
import com.mpatric.mp3agic.ID3v23Tag
import com.mpatric.mp3agic.ID3v24Tag
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Library tal como la usa la app, sobre archivos de una carpeta servida por el stand-in del almacenamiento. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var lib: Library

    /**
     * Each test starts with a new Library pointed at its own temporary folder before any API call.
     */
    @Before fun setUp() { lib = Library(app).apply { setTree(StorageProvider.serve(tmp.root)) } }

    private fun file(rel: String, bytes: ByteArray) = File(tmp.root, rel).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    /**
     * Appends rel.length * 7 zero bytes after the optional tag, so the size depends on the path:
     * an untagged "a.mp3" is 35 bytes.
     */
    private fun mp3(rel: String, tag: AbstractID3v2Tag? = null) = file(rel, (tag?.toBytes() ?: ByteArray(0)) + ByteArray(rel.length * 7))
    private fun tagged() = ID3v24Tag().apply {
        title = "Canción"; artist = "Ana, Luis"; album = "Disco"; track = "3/12"; year = "2019-05-01"; genreDescription = "17"
        setAlbumImage(byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 1), "image/png")
    }
    /**
     * Goes through handle exactly as the server would and parses the reply as one JSON object.
     */
    private fun api(method: String, path: String, body: String = "", l: Library = lib) = JSONObject(l.handle(method, path, body))

    /** Espera a que acabe el escaneo en curso (un rescaneo lo hace visible). */
    private fun settle(l: Library = lib): JSONObject {
        var s: JSONObject
        // Polls every 20 ms with no time limit.
        do { Thread.sleep(20); s = api("GET", "/api/library", l = l) } while (!s.isNull("scanning"))
        return s
    }
    /**
     * The rescan reply is discarded, and only the settled listing is returned.
     */
    private fun scan(l: Library = lib) = api("POST", "/api/rescan", l = l).let { settle(l) }
    /**
     * Tracks are keyed by relative path, so the checks do not depend on listing order.
     */
    private fun byPath(s: JSONObject) = s.getJSONArray("tracks").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("path") } }

    @Test fun firstGetScansWithTagsAndFallbacks() {
        mp3("Disco/x.mp3", tagged()); mp3("Rock/Banda - Tema.mp3"); mp3("suelta.mp3"); mp3(".oculta.mp3"); file("notas.txt", ByteArray(3))
        val events = mutableListOf<String>()
        lib.onEvent = { n, _ -> synchronized(events) { events.add(n) } }
        // The very first GET starts a scan, so scanning is not null yet.
        assertFalse(api("GET", "/api/library").isNull("scanning"))
        val s = settle()
        assertEquals("Almacenamiento interno/", s.getString("musicDir"))
        val t = byPath(s)
        // The hidden ".oculta.mp3" and the non-audio "notas.txt" are left out.
        assertEquals(setOf("Disco/x.mp3", "Rock/Banda - Tema.mp3", "suelta.mp3"), t.keys)
        t.getValue("Disco/x.mp3").run {
            // Tags are normalised: track "3/12" becomes 3, year "2019-05-01" becomes "2019",
            // artist "Ana, Luis" gives albumartist "Ana", and the numeric genre "17" comes out
            // empty.
            assertEquals(listOf("Canción", "Ana, Luis", "Ana", "Disco", 3, "2019", ""),
                listOf(get("title"), get("artist"), get("albumartist"), get("album"), get("track"), get("year"), get("genre")))
            assertEquals(Library.trackId("Disco/x.mp3"), getString("id"))
        }
        // With no tag, "Banda - Tema" splits into artist and title, and the parent folder becomes
        // the album.
        t.getValue("Rock/Banda - Tema.mp3").run { assertEquals(listOf("Tema", "Banda", "Rock"), listOf(get("title"), get("artist"), get("album"))) }
        // With no dash and no folder, the file name is the title and the other fields take fixed
        // fallback texts.
        t.getValue("suelta.mp3").run { assertEquals(listOf("suelta", "Artista desconocido", "Sin álbum"), listOf(get("title"), get("artist"), get("album"))) }
        // containsAll allows other event names and repeats.
        assertTrue(events.containsAll(listOf("scan", "libready")))
    }

    @Test fun rescanFollowsMovedFileAndShowsChanges() {
        mp3("Disco/x.mp3", tagged()); mp3("a.mp3")
        scan()
        val old = Library.trackId("Disco/x.mp3")
        // The playlist and the saved state both hold the old id, so the rescan must rewrite both.
        val pl = api("POST", "/api/playlists", """{"name":"L","tracks":["$old"]}""").getString("id")
        api("POST", "/api/state", """{"cur":"$old"}""")
        // renameTo keeps the bytes, so the rescan is expected to report the file under renamed
        // rather than as a new track.
        File(tmp.root, "Disco/x.mp3").renameTo(File(tmp.root.resolve("Otra").apply { mkdirs() }, "x.mp3"))
        // One track disappears and one appears, so the listing shows both kinds of change.
        File(tmp.root, "a.mp3").delete(); mp3("nuevo.mp3")
        val s = scan()
        val new = Library.trackId("Otra/x.mp3")
        assertEquals(setOf("Otra/x.mp3", "nuevo.mp3"), byPath(s).keys)
        assertEquals("Canción", byPath(s).getValue("Otra/x.mp3").getString("title"))
        // renamed maps each old id to its new id.
        assertEquals(new, s.getJSONObject("renamed").getString(old))
        assertEquals("[\"$new\"]", s.getJSONArray("playlists").getJSONObject(0).run { assertEquals(pl, getString("id")); getJSONArray("tracks").toString() })
        assertEquals(new, api("GET", "/api/state").getString("cur"))
    }

    @Test fun coldStartListsCacheAtOnceAndKeepsUnchangedKeys() {
        // The mtime is in milliseconds.
        val f = mp3("a.mp3", ID3v24Tag().apply { title = "Vieja" }); val mtime = 1_000_000_000_000
        f.setLastModified(mtime); scan()
        // misma clave (mtime:tamaño): el caché vale y la verificación no vuelve a leer
        f.writeBytes(ID3v24Tag().apply { title = "Nueva" }.toBytes() + ByteArray(35)); f.setLastModified(mtime)
        // A fresh Library starts from what the first one stored.
        val again = Library(app)
        val s = api("GET", "/api/library", l = again)
        // The stored listing comes back at once, with no scan running.
        assertTrue(s.isNull("scanning"))
        assertEquals("Vieja", byPath(s).getValue("a.mp3").getString("title"))
        assertEquals("Vieja", byPath(scan(again)).getValue("a.mp3").getString("title"))
        // archivo retagueado: se vuelve a leer y conserva la fecha de alta
        f.setLastModified(2_000_000_000_000)
        // added is expected to stay 1e9, the first mtime of 1_000_000_000_000 ms expressed in
        // seconds.
        assertEquals(listOf("Nueva", 1e9), byPath(scan(again)).getValue("a.mp3").run { listOf(get("title"), getDouble("added")) })
    }

    @Test fun m3uImportDeleteAndRemoval() {
        mp3("Disco/x.mp3", tagged()); mp3("Otro/x.mp3"); mp3("Rock/Banda - Tema.mp3")
        // BOM, ruta relativa a la carpeta del .m3u (no la otra x.mp3) y ruta de Windows por nombre
        file("Disco/mix.m3u", "\uFEFFx.mp3\n#EXTINF:1,x\nC:\\Users\\yo\\Música\\Rock\\Banda - Tema.mp3\n".toByteArray())
        // A .m3u8 file is imported too, and the playlist is named after the file without its
        // extension.
        val otra = file("otra.m3u8", "Otro/x.mp3\n".toByteArray())
        fun pls(s: JSONObject) = s.getJSONArray("playlists").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("name") } }
        val first = pls(scan())
        // Expected ids without spaces are compared against the JSON array without quotes, so both
        // read [id1,id2].
        assertEquals(listOf("Disco/x.mp3", "Rock/Banda - Tema.mp3").map { Library.trackId(it) }.toString().replace(" ", ""),
            first.getValue("mix").getJSONArray("tracks").toString().replace("\"", ""))
        // m3u keeps the relative path of the source file.
        assertEquals("Disco/mix.m3u", first.getValue("mix").getString("m3u"))
        api("DELETE", "/api/playlists/" + first.getValue("mix").getString("id"))
        // Touching the deleted playlist's file must not bring that playlist back on the next scan.
        File(tmp.root, "Disco/mix.m3u").setLastModified(1_000_000_000_000)
        // With a new line and a new mtime, otra.m3u8 is read again and yields two tracks.
        otra.writeText("Otro/x.mp3\nRock/Banda - Tema.mp3\n"); otra.setLastModified(1_000_000_000_000)
        val second = scan().getJSONArray("playlists")
        assertEquals(listOf(1, "otra", 2), listOf(second.length(), second.getJSONObject(0).getString("name"), second.getJSONObject(0).getJSONArray("tracks").length()))
        StorageProvider.root = File(tmp.root, "ausente")   // carpeta inaccesible: el escaneo falla sin vaciar nada
        // After the failed scan there are still 3 tracks and 1 playlist.
        assertEquals(listOf(3, 1), scan().run { listOf(getJSONArray("tracks").length(), getJSONArray("playlists").length()) })
        StorageProvider.root = tmp.root
        // Once its source file is gone, the imported playlist disappears on rescan.
        otra.delete()
        assertEquals(0, scan().getJSONArray("playlists").length())
    }

    @Test fun playlistsCreateChangeDeleteAndErrors() {
        mp3("a.mp3"); scan()
        val a = Library.trackId("a.mp3")
        // Unknown ids such as "nada" are dropped when the playlist is created.
        val pl = api("POST", "/api/playlists", """{"name":"Mía","tracks":["$a","nada"]}""")
        assertEquals("[\"$a\"]", pl.getJSONArray("tracks").toString())
        val id = pl.getString("id")
        // On update, unknown ids are dropped while repeats are kept, in order.
        val put = api("PUT", "/api/playlists/$id", """{"name":"Otra","pinned":true,"tracks":["nada","$a","$a"]}""")
        assertEquals(listOf("Otra", true, "[\"$a\",\"$a\"]"), listOf(put.get("name"), put.get("pinned"), put.getJSONArray("tracks").toString()))
        assertEquals("Otra", api("GET", "/api/library").getJSONArray("playlists").getJSONObject(0).getString("name"))
        // An unknown playlist id and an unsupported method are each answered with an "error"
        // field, not an exception.
        assertEquals("no encontrado", api("PUT", "/api/playlists/zzz", "{}").getString("error"))
        assertEquals("método", api("PATCH", "/api/playlists/$id").getString("error"))
        assertTrue(api("DELETE", "/api/playlists/$id").getBoolean("ok"))
        assertEquals(0, api("GET", "/api/library").getJSONArray("playlists").length())
    }

    @Test fun stateIsMergedAndKept() {
        api("POST", "/api/state", """{"vol":0.5,"cur":"a"}""")
        api("POST", "/api/state", """{"cur":"b"}""")
        // Keys are merged: cur is replaced and vol is kept. Reading through a new Library shows
        // the state was stored, with keys in the order first written.
        assertEquals("""{"vol":0.5,"cur":"b"}""", api("GET", "/api/state", l = Library(app)).toString())
    }

    @Test fun lyricsFromLrcUsltAndUlt() {
        // a.mp3 takes its lyrics from the sibling file a.lrc.
        mp3("a.mp3", tagged()); file("a.lrc", "[00:01]hola".toByteArray())
        mp3("b.mp3", ID3v23Tag().apply { lyrics = "letra 2.3" })
        val ult = byteArrayOf(0) + "eng".toByteArray() + byteArrayOf(0) + "letra 2.2".toByteArray()
        // c.mp3 is a tag built by hand that holds a single ULT frame.
        file("c.mp3", "ID3".toByteArray() + byteArrayOf(2, 0, 0, 0, 0, 0, (6 + ult.size).toByte()) + "ULT".toByteArray() + byteArrayOf(0, 0, ult.size.toByte()) + ult)
        scan()
        fun lyrics(rel: String) = api("GET", "/api/lyrics/" + Library.trackId(rel)).getString("lyrics")
        // An unknown id yields an empty string rather than an error.
        assertEquals(listOf("[00:01]hola", "letra 2.3", "letra 2.2", ""), listOf(lyrics("a.mp3"), lyrics("b.mp3"), lyrics("c.mp3"), lyrics("nada")))
    }

    @Test fun coverWithMime() {
        mp3("a.mp3", tagged()); mp3("b.mp3")
        val t = byPath(scan())
        // art is the first 10 characters of Library.sha1Bytes of the embedded image.
        assertEquals(Library.sha1Bytes(tagged().albumImage).take(10), t.getValue("a.mp3").getString("art"))
        val (bytes, mime) = lib.cover(Library.trackId("a.mp3"))!!
        // The five-byte image comes back with the MIME type it was tagged with.
        assertEquals(listOf(5, "image/png"), listOf(bytes.size, mime))
        // A track with no image gives null, which the server answers with NOT_FOUND.
        assertNull(lib.cover(Library.trackId("b.mp3")))
    }
}
