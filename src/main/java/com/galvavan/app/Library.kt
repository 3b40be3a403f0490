/*
 * Indexes the audio files under a user-chosen Storage Access Framework tree without copying them,
 * and answers a small REST-style API through handle. Tags, .lrc locations, playlists, client state
 * and a map of moved track IDs are kept as JSON files in filesDir. loadCache rebuilds the library
 * at startup, and a GET of library or a rescan calls startScan. That scan walks the tree on its
 * own thread, swaps in preliminary tracks, then reads tags in batches of 24 on a three-thread pool
 * and reports through onEvent. Shared maps change only under lock, and the gen counter lets a
 * running scan see that setTree picked another folder so it drops its results.
 */
package com.galvavan.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Index de la biblioteca: recorre la carpeta elegida (SAF) sin copiar los MP3. */
class Library(private val ctx: Context) {
    /**
     * Holds the tree URI under "tree" and the set of deleted .m3u paths under "hidden_m3u".
     */
    private val prefs = ctx.getSharedPreferences("galvavan", Context.MODE_PRIVATE)
    /**
     * Restored from the preferences and null until setTree runs; while null, loadCache does
     * nothing and startScan empties the library.
     */
    private var tree: Uri? = prefs.getString("tree", null)?.let { Uri.parse(it) }

    /**
     * Keyed by trackId of the relative path. A scan replaces it wholesale, and later tag batches
     * overwrite single entries.
     */
    private val tracks = mutableMapOf<String, Track>()
    /**
     * Swapped for the scan's own map under lock. For example, a track at "Rock/Song.MP3" is looked
     * up as "rock/song".
     */
    private var lrcs = HashMap<String, Uri>()             // ruta sin extensión minúscula -> doc lrc
    /**
     * A var because applyMoves replaces it with a re-parsed copy.
     */
    private var playlists = JSONArray(read("playlists.json") ?: "[]")
    /**
     * POST state merges into it one top-level key at a time, and it is written back to state.json.
     */
    private val state = JSONObject(read("state.json") ?: "{}")
    /**
     * handle holds this for every API call, and runScan takes it to swap in results, so clients
     * never see a half-updated library.
     */
    private val lock = Any()
    /**
     * Persisted and included in every snapshot, so clients can remap IDs they stored before a file
     * moved.
     */
    private val renamed = JSONObject(read("renamed.json") ?: "{}")   // id viejo -> id nuevo de canciones movidas
    /**
     * startScan compares it with gen to tell whether a scan for the current tree is already
     * running.
     */
    @Volatile private var scanningGen = -1       // generación del escaneo en curso, o -1
    @Volatile private var quiet = false          // el escaneo corre sin barra de progreso
    /**
     * Progress counters written by the scan thread and packed into "scan" events by progress().
     */
    @Volatile private var scanDone = 0
    @Volatile private var scanTotal = 0
    /**
     * Called from the scan thread with an event name and a number: "libready" with 0, or "scan"
     * with the packed progress.
     */
    @Volatile var onEvent: ((String, Long) -> Unit)? = null
    /**
     * Reads tags from three files at once; runScan submits one chunk at a time with invokeAll.
     */
    private val tagPool = Executors.newFixedThreadPool(3)
    // generación del árbol: cambia al elegir otra carpeta; un escaneo de otra
    // generación no debe tocar la biblioteca actual
    @Volatile private var gen = 0

    /**
     * On a cold start with a non-empty cache this becomes the cache file's mtime, so the first GET
     * runs only a quiet scan.
     */
    private var scannedAt = 0L     // 0 = nunca: arrancar escaneando
    private var verified = false   // tras un inicio en frío, el primer GET reconcilia en segundo plano

    /** URI del árbol elegido, guardado en las preferencias. */
    fun getTree(): Uri? = tree

    /**
     * Runs after the field initialisers above, because loadCache fills tracks and lrcs and reads
     * tree.
     */
    init { loadCache() }

    /**
     * json is the object sent to clients, and id is trackId of rel.
     */
    class Track(val id: String, val uri: Uri, val rel: String, val json: JSONObject)

    /**
     * Rebuilds tracks from library_cache.json without touching storage. Each entry is keyed by
     * relative path and holds the document id, the mtime:size key, the tags and the added time;
     * mtime and size are left at 0 because they are unknown here.
     */
    private fun loadCache() {
        val t = tree ?: return
        try {
            val cache = JSONObject(read("library_cache.json") ?: return)
            for (k in cache.keys()) {
                val e = cache.optJSONObject(k) ?: continue
                val docId = e.optString("doc")
                val tags = e.optJSONObject("tags") ?: continue
                // Without a document id no URI can be built, so the entry is skipped.
                if (docId.isEmpty()) continue
                // For the key "Artist/Album/01 Song.mp3", rel is the file name "01 Song.mp3" and
                // pref is "Artist/Album/".
                val rel = k.substringAfterLast('/')
                val pref = k.substring(0, k.length - rel.length)
                val item = Item(k, pref, rel,
                    DocumentsContract.buildDocumentUriUsingTree(t, docId),
                    docId, e.optString("key"), 0L, 0L)
                val tr = makeTrack(item, tags, e.optDouble("added", 0.0))
                tracks[tr.id] = tr
            }
            val lc = JSONObject(read("lrc_cache.json") ?: "{}")
            for (k in lc.keys()) lrcs[k] = DocumentsContract.buildDocumentUriUsingTree(t, lc.getString(k))
            // If the cache held no tracks, scannedAt stays 0 and the first GET starts a visible
            // scan.
            if (tracks.isNotEmpty()) scannedAt = File(ctx.filesDir, "library_cache.json").lastModified()
        } catch (e: Exception) { tracks.clear(); lrcs.clear(); scannedAt = 0L }
    }

    /**
     * Returns null for a missing file; callers substitute "[]" or "{}".
     */
    private fun read(name: String): String? {
        val f = File(ctx.filesDir, name)
        return if (f.exists()) f.readText() else null
    }

    /**
     * Writes to a temp file and renames it over the target. If the rename fails, the target is
     * written directly and the temp file is removed.
     */
    private fun write(name: String, s: String) {
        val f = File(ctx.filesDir, name)
        val tmp = File(ctx.filesDir, "$name.tmp")
        tmp.writeText(s)
        if (!tmp.renameTo(f)) { f.writeText(s); tmp.delete() }
    }

    /**
     * Bumping gen makes a running scan stop at its next check without committing. Resetting
     * scannedAt to 0 makes the next GET library start a visible scan.
     */
    fun setTree(uri: Uri) {
        synchronized(lock) {
            tree = uri
            prefs.edit().putString("tree", uri.toString()).apply()
            scannedAt = 0L
            gen++
            tracks.clear()
        }
    }

    fun track(id: String): Track? = synchronized(lock) { tracks[id] }

    /** Despacha una ruta de la API REST. */
    fun handle(method: String, path: String, body: String): String = synchronized(lock) {
        // The query, the "/api/" prefix and edge slashes are stripped, then each segment is
        // decoded; "/api/playlists/ab%20c?x=1" becomes ["playlists", "ab c"].
        val parts = path.substringBefore('?').removePrefix("/api/").trim('/').split('/').map { Uri.decode(it) }
        when {
            method == "GET" && parts == listOf("library") -> {
                // When never scanned, or after a tree change, a visible scan starts; on the first
                // GET after a cold load a quiet check runs instead. Both return the current
                // snapshot at once.
                if (scannedAt == 0L) startScan()
                else if (!verified) startScan(quiet = true)   // primer GET de esta sesión: confirmar en segundo plano
                snapshot()
            }
            method == "GET" && parts == listOf("state") -> state.toString()
            // The second segment is the track id; an unknown id gives an empty lyrics string.
            method == "GET" && parts.size == 2 && parts[0] == "lyrics" ->
                JSONObject().put("lyrics", lyrics(parts[1])).toString()
            // Turns a quiet scan that is already running into a visible one, or starts a new scan.
            method == "POST" && parts == listOf("rescan") -> { startScan(); snapshot() }
            // The merge is shallow, so a posted key replaces the whole stored value for that key.
            method == "POST" && parts == listOf("state") -> {
                val obj = JSONObject(body.ifEmpty { "{}" })
                for (k in obj.keys()) state.put(k, obj.get(k))
                write("state.json", state.toString()); "{\"ok\":true}"
            }
            // Track IDs not in the library are dropped. The id is the first 10 hex chars of a
            // SHA-1 of nanoTime, the name is capped at 120 chars and the description at 300.
            method == "POST" && parts == listOf("playlists") -> {
                val obj = JSONObject(body.ifEmpty { "{}" })
                val tr = JSONArray()
                obj.optJSONArray("tracks")?.let { a ->
                    for (i in 0 until a.length()) if (tracks.containsKey(a.getString(i))) tr.put(a.getString(i))
                }
                val pl = JSONObject()
                    .put("id", sha1(System.nanoTime().toString()).take(10))
                    .put("name", obj.optString("name").ifBlank { "Nueva playlist" }.take(120))
                    .put("description", obj.optString("description").take(300))
                    .put("tracks", tr).put("created", System.currentTimeMillis() / 1000.0)
                playlists.put(pl); savePlaylists(); pl.toString()
            }
            // Matches any method on playlists/<id>; methods other than PUT and DELETE get an
            // error.
            parts.size == 2 && parts[0] == "playlists" -> {
                var idx: Int? = null
                for (i in 0 until playlists.length()) if (playlists.getJSONObject(i).optString("id") == parts[1]) { idx = i; break }
                // synchronized is inline, so this return leaves handle itself with the error JSON.
                if (idx == null) return "{\"error\":\"no encontrado\"}"
                val pl = playlists.getJSONObject(idx)
                when (method) {
                    "PUT" -> {
                        val obj = JSONObject(body.ifEmpty { "{}" })
                        // On PUT, name and description are both cut to 300 chars.
                        for (k in listOf("name", "description")) if (obj.has(k)) pl.put(k, obj.getString(k).take(300))
                        if (obj.has("pinned")) pl.put("pinned", obj.getBoolean("pinned"))
                        // A posted tracks array replaces the whole list, keeping only IDs present
                        // in the library.
                        if (obj.has("tracks")) {
                            val a = obj.getJSONArray("tracks"); val tr = JSONArray()
                            for (i in 0 until a.length()) if (tracks.containsKey(a.getString(i))) tr.put(a.getString(i))
                            pl.put("tracks", tr)
                        }
                        savePlaylists(); pl.toString()
                    }
                    "DELETE" -> {
                        playlists.remove(idx)
                        // anclar el .m3u para que el próximo escaneo no la reimporte
                        pl.optString("m3u").takeIf { it.isNotEmpty() }?.let { m3u ->
                            val hidden = prefs.getStringSet("hidden_m3u", emptySet())!!.toMutableSet()
                            hidden.add(m3u)
                            prefs.edit().putStringSet("hidden_m3u", hidden).apply()
                        }
                        savePlaylists(); "{\"ok\":true}"
                    }
                    else -> "{\"error\":\"método\"}"
                }
            }
            else -> "{\"error\":\"no encontrado\"}"
        }
    }

    /**
     * Persists the whole playlists array after each change.
     */
    private fun savePlaylists() = write("playlists.json", playlists.toString())

    /**
     * Turns the tree document id into a display label, so "primary:Music" becomes "Almacenamiento
     * interno/Music". If the id can't be read, the raw URI string is used.
     */
    private fun folderLabel(): String {
        val t = tree ?: return ""
        return try {
            DocumentsContract.getTreeDocumentId(t).replace("primary:", "Almacenamiento interno/")
        } catch (e: Exception) { t.toString() }
    }

    /**
     * Builds the full library response. Tracks come in the map's insertion order, which is the
     * scan's walk order, and scannedAt is sent in seconds.
     */
    private fun snapshot(): String {
        val ts = JSONArray(); for (tr in tracks.values) ts.put(tr.json)
        // scanning solo se informa mientras corre un escaneo visible
        return JSONObject().put("tracks", ts).put("playlists", playlists)
            .put("musicDir", folderLabel()).put("scannedAt", scannedAt / 1000.0)
            .put("scanning", if (scanningGen >= 0 && !quiet) {
                JSONObject().put("done", scanDone).put("total", scanTotal)
            } else JSONObject.NULL)
            .put("renamed", renamed).toString()
    }

    // --- recorrido de carpetas sin copiar (SAF vía DocumentsContract) ---

    private class Item(val rel: String, val prefix: String, val name: String, val uri: Uri,
                       val docId: String, val key: String,
                       val modified: Long, val size: Long)   // modified en ms, como DocumentsContract

    /** Entrada de carpeta: id, nombre, mime, mtime y tamaño en una sola query. */
    private data class Entry(val docId: String, val name: String, val mime: String,
                             val modified: Long, val size: Long)

    /**
     * Lists one folder with a single resolver query; null columns become "" or 0.
     */
    private fun children(t: Uri, docId: String): List<Entry> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(t, docId)
        val out = mutableListOf<Entry>()
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE)
        // si la query falla, el escaneo falla: una carpeta ilegible no es una carpeta vacía
        (ctx.contentResolver.query(childrenUri, cols, null, null, null) ?: error("sin acceso a $docId")).use { c ->
            while (c.moveToNext()) out.add(Entry(
                c.getString(0), c.getString(1) ?: "", c.getString(2) ?: "",
                if (c.isNull(3)) 0L else c.getLong(3),
                if (c.isNull(4)) 0L else c.getLong(4)))
        }
        return out
    }

    /** Pide el escaneo si no hay uno en curso para la biblioteca vigente. quiet = no
     *  pintar barra de progreso (se emite libready al acabar si hubo cambios);
     *  sin quiet, pasa a visible aunque antes corriera en segundo plano. */
    private fun startScan(quiet: Boolean = false) {
        // With no tree there is nothing to scan: the library is emptied and marked as scanned so
        // GETs don't keep retrying.
        val t = tree ?: run { tracks.clear(); scannedAt = System.currentTimeMillis(); return }
        // Once set, later GETs no longer trigger quiet confirmation scans.
        verified = true
        // A scan for this tree is already running: a visible request upgrades it, but a quiet
        // request never downgrades it.
        if (scanningGen == gen) { if (!quiet) this.quiet = false; return }
        val myGen = gen
        this.quiet = quiet
        scanningGen = myGen
        scanDone = 0; scanTotal = 0
        // marcar ya: si el escaneo falla no se reintenta en bucle
        scannedAt = System.currentTimeMillis()
        Thread({
            val emit: Boolean
            try {
                // runScan returns whether the track list changed.
                emit = runScan(t, myGen)
            } catch (e: Throwable) {
                // liberar el marcador "escaneando" aunque el escaneo falle
                if (scanningGen == myGen) { scanningGen = -1; this.quiet = false }
                // If the tree is unchanged, libready is still sent so clients waiting on the scan
                // can refresh.
                if (gen == myGen) { scannedAt = System.currentTimeMillis(); onEvent?.invoke("libready", 0L) }
                return@Thread
            }
            // Read before the reset, because runScan may have switched a quiet scan to visible
            // when tags needed reading.
            val wasQuiet = this.quiet
            if (scanningGen == myGen) { scanningGen = -1; this.quiet = false }
            if (gen != myGen) return@Thread  // se eligió otra carpeta
            scannedAt = System.currentTimeMillis()
            // Visible scans always announce the end; quiet ones announce it only if something
            // changed.
            if (emit || !wasQuiet) onEvent?.invoke("libready", 0L)
        }, "escaneo").start()
    }

    private fun progress() {
        // Packs the counts as done*1,000,000 + total, so done 120 of 500 becomes 120000500; the
        // fields stay apart only while total is below a million.
        if (!quiet) onEvent?.invoke("scan", scanDone * 1_000_000L + scanTotal)
    }

    /** Aplica movidas de archivos (id viejo -> id nuevo) a renamed y a las
     *  playlists y estados que guardan el id, para que no aparezcan canciones
     *  fantasma. */
    private fun applyMoves(moves: Map<String, String>) {
        // Records each move, then rewrites older entries: if renamed has A->B and this scan moved
        // B->C, A now maps to C.
        for ((oldId, newId) in moves) renamed.put(oldId, newId)
        // componer: si una canción ya renombrada se movió otra vez, seguir la cadena
        for (oldId in renamed.keys().asSequence().toList()) {
            moves[renamed.getString(oldId)]?.let { renamed.put(oldId, it) }
        }
        write("renamed.json", renamed.toString())
        // Replaces quoted old IDs with new ones in the serialized JSON, so any string equal to an
        // old ID anywhere in playlists or state is rewritten.
        fun sub(s: String): String {
            var out = s
            for ((old, new) in moves) out = out.replace("\"$old\"", "\"$new\"")
            return out
        }
        playlists = JSONArray(sub(playlists.toString()))
        savePlaylists()
        // state is a val, so the rewritten values are copied back into the same object key by key.
        val merged = JSONObject(sub(state.toString()))
        for (k in merged.keys()) state.put(k, merged.get(k))
        write("state.json", state.toString())
    }

    /**
     * Fills blank tags from the file name and folder. For "Queen - Bohemian Rhapsody.mp3" in
     * "Rock/Classics/" with no tags, this gives title "Bohemian Rhapsody", artist "Queen", album
     * "Classics" and albumartist "Queen".
     */
    private fun makeTrack(item: Item, tags: JSONObject, added: Double): Track {
        val t = JSONObject(tags.toString())   // copia: el caché tiene su propio JSONObject
        val base = item.name.substringBeforeLast('.')
        var artistGuess = ""
        var title = base
        if (" - " in base) {
            artistGuess = base.substringBefore(" - ").trim()
            title = base.substringAfter(" - ").trim()
        }
        val tid = trackId(item.rel)
        if (t.optString("title").isBlank()) t.put("title", title)
        if (t.optString("artist").isBlank()) t.put("artist", artistGuess.ifBlank { "Artista desconocido" })
        // A file in the tree root has an empty prefix and gets "Sin álbum".
        if (t.optString("album").isBlank()) t.put("album", if (item.prefix.isEmpty()) "Sin álbum" else item.prefix.trimEnd('/').substringAfterLast('/'))
        if (t.optString("albumartist").isBlank()) {
            // Takes the first name before ",", "/" or ";" and before " feat", so "A, B feat C"
            // gives "A".
            t.put("albumartist", t.getString("artist").split(",", "/", ";")[0].split(" feat")[0].trim())
        }
        t.put("id", tid)
        t.put("path", item.rel).put("added", added)
        // Every track advertises lyrics; whether any exist is known only when lyrics() runs.
        t.put("lyrics", true)
        return Track(tid, item.uri, item.rel, t)
    }

    /** @return si la lista de canciones cambió */
    private fun runScan(t: Uri, myGen: Int): Boolean {
        val items = mutableListOf<Item>()
        val m3us = mutableListOf<Triple<Uri, String, Long>>()       // uri, rel, modified
        val lrcs = HashMap<String, Uri>()
        // A LIFO stack, so the walk is depth-first through folders.
        val stack = ArrayDeque<Pair<String, String>>()              // docId, prefijo relativo
        stack.add(DocumentsContract.getTreeDocumentId(t) to "")
        var walked = 0
        while (stack.isNotEmpty()) {
            // Checked once per folder, so a tree change stops the walk quickly.
            if (gen != myGen) return false
            val (docId, prefix) = stack.removeLast()
            for (c in children(t, docId)) {   // una query por carpeta, mime/nombre/mtime/tamaño a la vez
                // Dot-prefixed files and folders are skipped, along with everything inside those
                // folders.
                if (c.name.startsWith(".")) continue
                val rel = prefix + c.name
                if (c.mime == DocumentsContract.Document.MIME_TYPE_DIR) { stack.add(c.docId to "$rel/"); continue }
                // Lowercased, and "" when the name has no dot, so "SONG.MP3" counts as audio.
                val ext = c.name.substringAfterLast('.', "").lowercase()
                val uri = DocumentsContract.buildDocumentUriUsingTree(t, c.docId)
                when {
                    ext in PLAYLIST -> m3us.add(Triple(uri, rel, c.modified))
                    // Keyed like lrcs, the path without its extension in lower case, so it pairs
                    // with an audio file of the same base name.
                    ext == "lrc" -> lrcs[rel.substringBeforeLast('.').lowercase()] = uri
                    ext in AUDIO -> items.add(Item(rel, prefix, c.name, uri, c.docId,
                                                   "${c.modified}:${c.size}", c.modified, c.size))
                }
            }
            // Every 40 folders, progress reports the number of audio files found so far as the
            // total.
            if (++walked % 40 == 0) { scanTotal = items.size; progress() }
        }
        scanTotal = items.size

        // Reconciliar con el caché: claves iguales no se vuelven a leer. Las canciones
        // nuevas se anuncian antes de leer tags, con el relleno de makeTrack.
        val oldCache = JSONObject(read("library_cache.json") ?: "{}")
        val newCache = JSONObject()
        val prelim = LinkedHashMap<String, Track>()
        val toRead = mutableListOf<Item>()
        // Shared tags for new or changed files; makeTrack copies it, so the tracks never share it.
        val empty = JSONObject()

        // canciones movidas: las entradas del caché que ya no aparecen se emparejan
        // por nombre de archivo y tamaño, para conservar sus tags y recablear
        // playlists y estados.
        val moved = HashMap<String, String>()         // id viejo -> nuevo (para playlists)
        // Cache entries whose path has vanished are indexed by "lowercase name|size". The size
        // comes after ':' in the key, so "Song.mp3" with key "1700000000000:4096000" becomes
        // "song.mp3|4096000". When name and size repeat, the later entry wins.
        val seenRel = items.mapTo(HashSet()) { it.rel }
        val cachedByNameSize = HashMap<String, Pair<String, JSONObject>>()
        for (k in oldCache.keys()) {
            if (k in seenRel) continue
            val e = oldCache.optJSONObject(k) ?: continue
            cachedByNameSize[k.substringAfterLast('/').lowercase() + "|" + e.optString("key").substringAfter(':')] = k to e
        }
        for (item in items) {
            var cached = oldCache.optJSONObject(item.rel)
            if (cached == null && cachedByNameSize.isNotEmpty()) {
                // remove ensures one vanished entry is matched to at most one new file. The
                // matched copy takes the new key, so its tags are kept without a re-read.
                val found = cachedByNameSize.remove(item.name.lowercase() + "|" + item.size)
                if (found != null) {
                    cached = JSONObject(found.second.toString()).put("key", item.key)
                    moved[trackId(found.first)] = trackId(item.rel)
                }
            }
            val tags0 = cached?.optJSONObject("tags")
            // Cached tags are reused only when mtime and size match; otherwise the filename
            // fallbacks in makeTrack apply.
            val tags = if (cached != null && tags0 != null && cached.optString("key") == item.key) tags0 else empty
            // A known track keeps its original added time; a new file uses its mtime in seconds.
            val added = if (cached != null) cached.optDouble("added", item.modified / 1000.0) else item.modified / 1000.0
            // Only entries written after a real tag read carry "art", even an empty one.
            // Placeholders have key "0:size", which never matches a real key, so their files are
            // read again.
            if (cached != null && cached.optString("key") == item.key && tags0 != null && tags0.has("art")) {
                newCache.put(item.rel, cached.put("doc", item.docId))
            } else {
                toRead.add(item)
                newCache.put(item.rel, JSONObject()
                    .put("key", "0:${item.size}")   // marcador: se invalida al leer tags de verdad
                    .put("tags", tags).put("added", added)
                    .put("doc", item.docId))
            }
            prelim[trackId(item.rel)] = makeTrack(item, tags, added)
        }
        // Files whose tags are already known count as done before any reading starts.
        scanDone = items.size - toRead.size   // las tagueadas de antes
        var changed: Boolean
        synchronized(lock) {
            if (gen != myGen) return false
            // The change flag is set if the set of track IDs differs or files moved. importM3u
            // runs after the swap because it resolves paths against the new tracks.
            changed = prelim.keys != tracks.keys || moved.isNotEmpty()
            tracks.clear(); tracks.putAll(prelim); this.lrcs = lrcs
            if (moved.isNotEmpty()) applyMoves(moved)
            changed = importM3u(m3us) || changed
        }
        // Saved before any tags are read, so the placeholders survive an interrupted scan.
        write("library_cache.json", newCache.toString())
        // guardar el índice de .lrc para la próxima carga en frío
        write("lrc_cache.json", JSONObject().also { o -> for ((k, v) in lrcs) try { o.put(k, DocumentsContract.getDocumentId(v)) } catch (e: Exception) {} }.toString())
        if (toRead.isNotEmpty()) quiet = false   // hay tags por leer: mostrar el progreso
        // el cambio reordena o añade canciones: avisar sin esperar a las tags
        if (changed) onEvent?.invoke("libready", 0L)
        progress()
        // With no tags to read, the result is just the change flag.
        if (toRead.isEmpty()) return changed

        // leer tags de las nuevas por lotes
        var lastSave = System.currentTimeMillis()
        var saved = 0
        // invokeAll blocks until all 24 reads of a chunk finish.
        for (chunk in toRead.chunked(24)) {
            if (gen != myGen) return false
            val out = tagPool.invokeAll(chunk.map { item -> Callable { item to readTags(item.uri) } })
            val batch = ArrayList<Pair<Item, JSONObject>>()
            // A failed read is dropped. That file keeps its placeholder cache entry and
            // filename-based track, so it is read again on the next scan.
            for (f in out) runCatching { batch.add(f.get()) }
            synchronized(lock) {
                if (gen != myGen) return false
                for ((item, tags) in batch) {
                    val added = newCache.getJSONObject(item.rel).getDouble("added")   // la del caché si ya estaba
                    newCache.put(item.rel, JSONObject().put("key", item.key).put("tags", tags).put("added", added).put("doc", item.docId))
                    val tr = makeTrack(item, tags, added)
                    if (tracks.containsKey(tr.id)) tracks[tr.id] = tr   // si ya no está listada, no resucitarla
                }
            }
            scanDone += chunk.size
            saved += chunk.size
            progress()
            // While a long read is running, the cache is saved at most once every 5 seconds.
            if (System.currentTimeMillis() - lastSave > 5000) {
                write("library_cache.json", newCache.toString()); lastSave = System.currentTimeMillis()
            }
            // Sends libready after every 240 tag reads, so clients pick up new tags during long
            // scans.
            if (saved >= 240) { onEvent?.invoke("libready", 0L); saved = 0 }
        }
        write("library_cache.json", newCache.toString())
        // Reports a change whenever any tags were read, even if the track IDs stayed the same.
        return true
    }

    private fun readTags(uri: Uri): JSONObject {
        // Defaults that stay in place if the file can't be opened or parsed.
        val j = JSONObject().put("title", "").put("artist", "").put("album", "").put("albumartist", "")
            .put("track", 0).put("disc", 0).put("year", "").put("genre", "").put("duration", 0.0)
            .put("cover", false).put("lyrics", true).put("art", "")
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(ctx, uri)
            val pic = r.embeddedPicture
            fun s(k: Int) = r.extractMetadata(k)?.trim() ?: ""
            // Takes the first four-digit run from YEAR, or from DATE when YEAR is empty, so
            // "20230115T000000" gives "2023".
            val year = Regex("\\d{4}").find(s(MediaMetadataRetriever.METADATA_KEY_YEAR).ifEmpty { s(MediaMetadataRetriever.METADATA_KEY_DATE) })?.value ?: ""
            // Purely numeric genres, with or without parentheses such as "(17)", become "".
            val genre = s(MediaMetadataRetriever.METADATA_KEY_GENRE).let { if (Regex("\\(?\\d+\\)?").matches(it)) "" else it }
            j.put("title", s(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .put("artist", s(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                .put("album", s(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .put("albumartist", s(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .put("track", Regex("(\\d+)").find(s(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER))?.groupValues?.get(1)?.toIntOrNull() ?: 0)
                .put("disc", Regex("(\\d+)").find(s(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER))?.groupValues?.get(1)?.toIntOrNull() ?: 0)
                .put("year", year).put("genre", genre)
                .put("duration", (s(MediaMetadataRetriever.METADATA_KEY_DURATION).toLongOrNull() ?: 0) / 1000.0)
                .put("cover", pic != null).put("art", if (pic != null) sha1Bytes(pic).take(10) else "")
        } catch (e: Exception) {
            // archivo ilegible: se quedan los valores por defecto
        } finally { try { r.release() } catch (e: Exception) {} }
        return j
    }

    // --- playlists M3U ---

    private fun normalize(path: String): String {
        val out = mutableListOf<String>()
        for (p in path.split('/')) when (p) {
            "", "." -> {}
            ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
            else -> out.add(p)
        }
        return out.joinToString("/")
    }

    /**
     * Runs under lock from runScan. It builds path and file-name lookups from tracks, removes
     * playlists whose .m3u has vanished, and re-parses each non-hidden file that is new or whose
     * mtime changed.
     */
    private fun importM3u(files: List<Triple<Uri, String, Long>>): Boolean {
        val byRel = HashMap<String, String>()
        val byName = HashMap<String, MutableList<String>>()
        for (tr in tracks.values) {
            byRel[tr.rel.lowercase()] = tr.id
            // A list per name, because the same file name can appear in several folders.
            byName.getOrPut(tr.rel.substringAfterLast('/').lowercase()) { mutableListOf() }.add(tr.id)
        }
        val hidden = prefs.getStringSet("hidden_m3u", emptySet())!!
        var changed = false
        val present = files.map { it.second }.toSet()
        // retirar playlists cuyo archivo m3u ya no existe
        for (i in playlists.length() - 1 downTo 0) {
            val m3u = playlists.getJSONObject(i).optString("m3u")
            if (m3u.isNotEmpty() && m3u !in present) { playlists.remove(i); changed = true }
        }
        for ((uri, rel, mtime) in files) {
            if (rel in hidden) continue  // borrada desde la app
            var pl: JSONObject? = null
            // If several playlists share this m3u path, the last one is used.
            for (i in 0 until playlists.length()) if (playlists.getJSONObject(i).optString("m3u") == rel) pl = playlists.getJSONObject(i)
            if (pl != null && pl.optLong("m3u_mtime") == mtime) continue
            val raw = try {
                // Unreadable files are skipped and keep their previous track list.
                ctx.contentResolver.openInputStream(uri)?.use { String(it.readBytes(), Charsets.UTF_8) } ?: continue
            } catch (e: Exception) { continue }
            // Drops a leading byte-order mark so the first entry still matches.
            val text = raw.removePrefix("\uFEFF")
            val dir = if ('/' in rel) rel.substringBeforeLast('/') else ""
            val tr = JSONArray(); val seen = HashSet<String>()
            for (line in text.lines()) {
                val l = line.trim()
                // Blank lines and "#" lines, including #EXTINF, carry no path.
                if (l.isEmpty() || l.startsWith("#")) continue
                // quitar el prefijo "file:///" antes de decodificar
                val decoded = Uri.decode(l.removePrefix("file:///"))
                val target = decoded.replace('\\', '/')
                // Absolute paths, starting with "/" or a drive letter such as "C:", skip the path
                // lookups. Relative ones are tried against the m3u's folder, then the tree root,
                // so "../Rock/a.mp3" in "Lists/mix.m3u" finds "Rock/a.mp3".
                val id = (if (target.startsWith("/") || Regex("^[A-Za-z]:").containsMatchIn(target)) null
                         else byRel[normalize(if (dir.isEmpty()) target else "$dir/$target").lowercase()]
                        ?: byRel[normalize(target).lowercase()])
                // fallback por nombre de archivo: si el nombre se repite en varias
                // carpetas, decide la ruta escrita; si no encaja, la primera
                ?: (byName[target.substringAfterLast('/').lowercase()] ?: emptyList<String>()).let { m ->
                    m.firstOrNull { target.lowercase().endsWith("/" + tracks[it]!!.rel.lowercase()) } ?: m.firstOrNull()
                }
                // Unresolved lines are dropped, and a track listed twice appears only once.
                if (id != null && seen.add(id)) tr.put(id)
            }
            val name = rel.substringAfterLast('/').substringBeforeLast('.')
                .let { if (it.lowercase() == "tus me gusta" || it.lowercase() == "liked") "Me gusta de Spotify" else it }
            if (pl != null) {
                pl.put("tracks", tr).put("m3u_mtime", mtime)
                // An imported playlist still named "Tus me gusta" is renamed to the name derived
                // here.
                if (pl.optString("name") == "Tus me gusta") pl.put("name", name)
            } else playlists.put(JSONObject()
                .put("id", sha1(rel).take(10)).put("name", name)
                .put("description", "Importada de Spotify").put("tracks", tr)
                .put("m3u", rel).put("m3u_mtime", mtime)
                .put("created", System.currentTimeMillis() / 1000.0))
            changed = true
        }
        if (changed) savePlaylists()
        return changed
    }

    // --- portadas (extraídas al vuelo a la caché, sin copiar nada) ---

    fun cover(id: String): Pair<ByteArray, String>? {
        val dir = File(ctx.cacheDir, "covers").also { it.mkdirs() }
        val f = File(dir, id)
        val data = if (f.exists()) f.readBytes() else {
            val tr = track(id) ?: return null
            val r = MediaMetadataRetriever()
            val pic = try {
                r.setDataSource(ctx, tr.uri); r.embeddedPicture
            } catch (e: Exception) {
                null  // archivo ilegible: sin portada
            } finally { try { r.release() } catch (e: Exception) {} }
            pic ?: return null
            f.writeBytes(pic); pic
        }
        // Data starting with the two bytes checked here is labelled PNG; anything else is labelled
        // JPEG.
        val mime = if (data.size > 4 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte()) "image/png" else "image/jpeg"
        return data to mime
    }

    // --- letras: .lrc hermano (SAF) o incrustadas en la etiqueta ID3 ---

    private fun lyrics(id: String): String {
        // A sibling .lrc wins; otherwise the embedded tag text is used, and any failure gives "".
        val tr = track(id) ?: return ""
        lrcs[tr.rel.substringBeforeLast('.').lowercase()]?.let { lrc ->
            try {
                val s = ctx.contentResolver.openInputStream(lrc)?.use { String(it.readBytes(), Charsets.UTF_8) }
                if (s != null) return s
            } catch (e: Exception) {}
        }
        return try {
            ctx.contentResolver.openInputStream(tr.uri)?.use { id3Lyrics(it) } ?: ""
        } catch (e: Exception) { "" }
    }

    /**
     * Reads lyrics from an ID3v2 tag at the start of the stream. The 10-byte header holds "ID3",
     * the major version at byte 3 and a syncsafe size at bytes 6 to 9, and tags over 16,000,000
     * bytes are ignored.
     */
    private fun id3Lyrics(input: InputStream): String {
        val head = ByteArray(10)
        if (input.readNBytesCompat(head) < 10 || head[0] != 'I'.code.toByte() || head[1] != 'D'.code.toByte() || head[2] != '3'.code.toByte()) return ""
        val major = head[3].toInt()
        val size = syncsafe(head, 6)
        if (size <= 0 || size > 16_000_000) return ""
        val data = ByteArray(size)
        val got = input.readNBytesCompat(data)
        var p = 0
        // Version 2.2 frames have a 6-byte header with a 3-char id and a 3-byte size. Later
        // versions use a 10-byte header with a 4-char id, and version 2.4 encodes the size as
        // syncsafe.
        val hdr = if (major == 2) 6 else 10
        // Walks frames only while a full header fits in the bytes actually read.
        while (p + hdr <= got) {
            val id: String; val len: Int
            if (major == 2) {
                id = String(data, p, 3, Charsets.ISO_8859_1)
                len = ((data[p + 3].toInt() and 0xFF) shl 16) or ((data[p + 4].toInt() and 0xFF) shl 8) or (data[p + 5].toInt() and 0xFF)
            } else {
                id = String(data, p, 4, Charsets.ISO_8859_1)
                len = if (major >= 4) syncsafe(data, p + 4)
                      else ((data[p + 4].toInt() and 0xFF) shl 24) or ((data[p + 5].toInt() and 0xFF) shl 16) or ((data[p + 6].toInt() and 0xFF) shl 8) or (data[p + 7].toInt() and 0xFF)
            }
            // A zero id marks the padding, and a frame running past the data ends the walk.
            if (id[0] == '\u0000' || len <= 0 || p + hdr + len > got) break
            if (id == "USLT" || id == "ULT") {
                val frame = data.copyOfRange(p + hdr, p + hdr + len)
                // A lyrics frame holds an encoding byte, a 3-byte language and a descriptor, then
                // the text; q starts at 4 to skip the first two.
                var q = 4; val enc = frame[0]
                // For encodings 1 and 2 the descriptor ends at a double zero checked on two-byte
                // steps; for the others it ends at a single zero.
                if (enc == 1.toByte() || enc == 2.toByte()) while (q + 1 < frame.size && !(frame[q] == 0.toByte() && frame[q + 1] == 0.toByte())) q += 2
                else while (q < frame.size && frame[q] != 0.toByte()) q++
                q += if (enc == 1.toByte() || enc == 2.toByte()) 2 else 1
                // A frame with no text after the descriptor gives "".
                if (q >= frame.size) return ""
                val cs = when (enc) { 1.toByte() -> Charsets.UTF_16; 2.toByte() -> Charsets.UTF_16BE; 3.toByte() -> Charsets.UTF_8; else -> Charsets.ISO_8859_1 }
                return String(frame, q, frame.size - q, cs).trimEnd('\u0000')
            }
            p += hdr + len
        }
        return ""
    }

    /**
     * Uses 7 bits per byte, so bytes 00 00 02 01 give 2*128+1 = 257.
     */
    private fun syncsafe(b: ByteArray, o: Int) =
        ((b[o].toInt() and 0x7F) shl 21) or ((b[o + 1].toInt() and 0x7F) shl 14) or
            ((b[o + 2].toInt() and 0x7F) shl 7) or (b[o + 3].toInt() and 0x7F)

    /**
     * Calls read until the buffer is full or the stream ends, and returns the number of bytes
     * filled.
     */
    private fun InputStream.readNBytesCompat(buf: ByteArray): Int {
        var n = 0
        while (n < buf.size) {
            val r = read(buf, n, buf.size - n)
            if (r < 0) break
            n += r
        }
        return n
    }

    companion object {
        /**
         * Extensions are compared in lower case by runScan.
         */
        val AUDIO = setOf("mp3", "m4a", "aac", "flac", "ogg", "oga", "opus", "wav")
        val PLAYLIST = setOf("m3u", "m3u8")

        fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
        fun sha1Bytes(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b)
            .joinToString("") { "%02x".format(it) }
        /**
         * Lowercasing makes paths that differ only in case share an id; the id is 12 hex chars of
         * a SHA-1.
         */
        fun trackId(rel: String) = sha1(rel.lowercase()).take(12)
    }
}
