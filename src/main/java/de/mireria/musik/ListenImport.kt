/*
 * Recognises a playlist's format from its bytes and turns it into ImportDatei results holding
 * ImportListe and ImportEintrag values. lies is the single dispatcher: it checks byte signatures
 * for ZIP and Serato, then sniffs a decoded text prefix for XML, HLS, PLS, JSON, AIMP and M3U, and
 * otherwise falls back to tabelleOderText. The nested Xml object then chooses among the XML
 * formats by their root marker. ZIP archives send each suitable entry back through lies with
 * imArchiv set, under size and count caps, so nesting stops after one level. The pruefe callback
 * is passed through every long step, and for XML it reaches the parser through a thread-local that
 * Xml.lies sets and clears around each call.
 */
package de.mireria.musik

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.xml.sax.helpers.DefaultHandler

/**
 * Liest Wiedergabelisten-Dateien verschiedener Formate aus Bytes und macht
 * daraus [ImportListe]n.
 *
 * Das Format wird am Dateiinhalt erkannt; die Endung hilft nur dort, wo der
 * Inhalt nicht eindeutig ist.
 */
object ListenImport {

    /** Grenze für ein ganzes Archiv (256 MB). */
    private const val GRENZE_ARCHIV = 256L * 1024 * 1024

    /** Grenze für **einen** Eintrag im Archiv (64 MB). */
    private const val GRENZE_EINTRAG = 64L * 1024 * 1024

    /** So viele Einträge eines Archivs werden höchstens angesehen. */
    private const val GRENZE_TEILE = 2000

    // -----------------------------------------------------------------------
    // Einstieg
    // -----------------------------------------------------------------------

    /**
     * Liest alle Wiedergabelisten aus [bytes]; ein Archiv kann mehrere enthalten.
     *
     * [pruefe] wird während des Lesens wiederholt aufgerufen; wirft es, bricht
     * der Import ab.
     */
    fun lies(
        bytes: ByteArray,
        dateiname: String,
        imArchiv: Boolean = false,
        pruefe: () -> Unit = {},
    ): ImportDatei {
        // Base name without folder and last extension, e.g. "lists/Road Trip.m3u8" gives "Road
        // Trip"; a name without a dot is kept whole, and a blank result such as the one from
        // ".m3u" becomes "Import".
        val name = dateiname.substringAfterLast('/').substringBeforeLast('.')
            .ifBlank { "Import" }
        // Lower-cased text after the last dot, or empty when there is none, e.g. "Mix.M3U8" gives
        // "m3u8"; below it only decides cases the content leaves open.
        val endung = dateiname.substringAfterLast('.', "").lowercase()

        return when {
            beginntMit(bytes, "PK\u0003\u0004") ->
                // Ein Archiv in einem Archiv wird nicht geöffnet.
                if (imArchiv) {
                    // zipMit catches this exception for each entry, so an inner archive is skipped
                    // without aborting the outer one.
                    throw IllegalArgumentException("ZIP im ZIP wird nicht geöffnet")
                } else {
                    zip(bytes, pruefe)
                }

            // Serato data starts with a vrsn field; the whole file becomes one list named after
            // the file.
            beginntMit(bytes, "vrsn") ->
                ImportDatei(ImportFormat.SERATO, listOf(serato(bytes, name)))

            else -> {
                // Only the first 8000 bytes are decoded for sniffing, then a byte-order mark and
                // leading whitespace are stripped and at most 4000 characters kept. Xml.lies
                // searches this same prefix for its root marker, so the marker must appear within
                // it.
                val anfang = M3u.dekodiere(bytes.copyOf(minOf(bytes.size, 8000)))
                    .trimStart('\uFEFF', ' ', '\t', '\r', '\n')
                    .take(4000)

                // The first matching test wins, and within each condition the content test comes
                // before the extension fallback.
                when {
                    anfang.startsWith("<") -> {
                        // SicheresXml.pruefe gets the complete bytes before any XML parser runs;
                        // an exception from it ends the import of this file.
                        SicheresXml.pruefe(bytes)
                        Xml.lies(bytes, anfang, name, pruefe)
                    }

                    // HLS media playlists also start with #EXTM3U, so this test must come before
                    // the M3U branch; the result carries no lists, only the notice.
                    anfang.contains("#EXT-X-") ->
                        ImportDatei(ImportFormat.M3U, emptyList(),
                            "Das ist ein Stream (HLS), keine Wiedergabeliste.")

                    anfang.startsWith("[playlist]", ignoreCase = true) ||
                            endung == "pls" ->
                        ImportDatei(
                            ImportFormat.PLS,
                            listOf(pls(M3u.dekodiere(bytes), name)),
                        )

                    // Because && binds tighter than ||, a leading { is always read as JSON, while
                    // a leading [ counts only with a .json extension; a PLS header [playlist] has
                    // already been taken above.
                    anfang.startsWith("{") ||
                            anfang.startsWith("[") && endung == "json" ->
                        ImportDatei(
                            ImportFormat.SPOTIFY,
                            json(M3u.dekodiere(bytes), name),
                        )

                    // startsWith on the extension lets both aimppl and aimppl4 match.
                    anfang.startsWith("#-----SUMMARY-----#") ||
                            endung.startsWith("aimppl") ->
                        ImportDatei(
                            ImportFormat.AIMP,
                            listOf(aimp(M3u.dekodiere(bytes), name)),
                        )

                    // M3U files without an #EXTM3U header are still recognised here by their .m3u
                    // or .m3u8 extension.
                    anfang.startsWith("#EXTM3U") ||
                            endung == "m3u" || endung == "m3u8" ->
                        ImportDatei(
                            ImportFormat.M3U,
                            listOf(m3u(M3u.dekodiere(bytes), name)),
                        )

                    else -> tabelleOderText(M3u.dekodiere(bytes), name)
                }
            }
        }
    }

    /**
     * Compares each signature character's code, truncated to a byte, with the leading bytes, so it
     * is only meaningful for ASCII signatures; input shorter than the signature never matches.
     */
    private fun beginntMit(bytes: ByteArray, kennung: String): Boolean {
        if (bytes.size < kennung.length) return false
        for (i in kennung.indices) {
            if (bytes[i] != kennung[i].code.toByte()) return false
        }
        return true
    }

    // -----------------------------------------------------------------------
    // Archive
    // -----------------------------------------------------------------------

    /**
     * Liest ein ZIP-Archiv. Zuerst werden die Namen als UTF-8 gelesen; sind sie
     * das nicht, wird es mit einem anderen Zeichensatz erneut versucht.
     */
    fun zip(bytes: ByteArray, pruefe: () -> Unit = {}): ImportDatei {
        // First pass with UTF-8 entry names. Any IllegalArgumentException from it, including the
        // one zipMit raises for names containing replacement characters, starts a complete second
        // pass; exceptions from single entries are caught inside zipMit and cannot cause the
        // retry.
        return try {
            zipMit(bytes, Charsets.UTF_8, pruefe)
        } catch (e: IllegalArgumentException) {
            // IBM437 is the traditional ZIP code page; if the runtime does not provide it,
            // ISO-8859-1 is used instead.
            val latin = runCatching { Charset.forName("IBM437") }
                .getOrDefault(Charsets.ISO_8859_1)
            zipMit(bytes, latin, pruefe)
        }
    }

    /**
     * Liest die brauchbaren Einträge eines Archivs, gedeckelt durch
     * [GRENZE_ARCHIV], [GRENZE_EINTRAG] und [GRENZE_TEILE]. Was zu groß war,
     * steht im Hinweis.
     */
    private fun zipMit(
        bytes: ByteArray,
        zeichensatz: Charset,
        pruefe: () -> Unit,
    ): ImportDatei {
        val ergebnis = mutableListOf<ImportListe>()
        val zuGross = mutableListOf<String>()
        // Becomes true only when the stream reports no further entry, so it stays false whenever
        // one of the limits ended the loop.
        var ganz = false
        // Decompressed bytes of all entries, read or skipped, counted against GRENZE_ARCHIV.
        var gelesen = 0L
        var geprueft = 0
        // Entries actually handed to lies; at most 500 are parsed, separately from GRENZE_TEILE,
        // which caps the entries looked at.
        var geoeffnet = 0

        ZipInputStream(ByteArrayInputStream(bytes), zeichensatz).use { zip ->
            while (geprueft < GRENZE_TEILE && gelesen < GRENZE_ARCHIV &&
                geoeffnet < 500
            ) {
                // Called before each entry so a cancelled import stops between entries; lies below
                // also receives it for use within each entry.
                pruefe()
                val entry = zip.nextEntry
                if (entry == null) {
                    ganz = true
                    break
                }
                geprueft++

                // Mit UTF-8 unlesbare Namen: [zip] versucht es mit einem anderen Zeichensatz.
                if (zeichensatz == Charsets.UTF_8 && entry.name.contains('\uFFFD')) {
                    // Leaves the use block, closing the stream, and reaches zip, which restarts
                    // the whole archive with another charset; lists collected so far are
                    // discarded.
                    throw IllegalArgumentException("Name nicht UTF-8")
                }

                // Backslash separators are normalised so the bare file name and the __MACOSX test
                // still work for such archives.
                val pfad = entry.name.replace('\\', '/')
                val dateiname = pfad.substringAfterLast('/')
                val endung = dateiname.substringAfterLast('.', "").lowercase()

                // Hidden files, __MACOSX folders and unknown extensions are skipped; a .json entry
                // must also start with Playlist or YourLibrary in any case, e.g. Playlist1.json is
                // read but settings.json is not.
                val brauchbar = !entry.isDirectory &&
                        !dateiname.startsWith(".") &&
                        "__MACOSX" !in pfad &&
                        endung in ENDUNGEN &&
                        // JSON nur, wenn der Name nach einem Listen- oder Bibliotheksexport aussieht.
                        (endung != "json" || dateiname.startsWith("Playlist", true) ||
                                dateiname.startsWith("YourLibrary", true))

                if (!brauchbar) {
                    // Skipped entries still have to be decompressed to reach the next one, so
                    // their bytes count toward the archive limit too.
                    gelesen += ueberspringe(zip, GRENZE_ARCHIV - gelesen)
                    continue
                }

                // Eintrag höchstens bis zur Grenze lesen.
                val (daten, puffer) = liesGedeckelt(
                    zip,
                    minOf(GRENZE_EINTRAG, GRENZE_ARCHIV - gelesen),
                )
                // Added even when the entry was rejected, so an entry that ran past the remaining
                // archive budget pushes gelesen beyond GRENZE_ARCHIV and the loop ends with ganz
                // still false.
                gelesen += puffer

                if (daten == null) {
                    // Only entries over the per-entry cap are named; if the smaller remaining
                    // archive budget was hit, the general notice covers it. Example: after 250 MB
                    // the budget is 6 MB, so a 10 MB entry ends the loop without being listed.
                    if (puffer > GRENZE_EINTRAG) {
                        zuGross += dateiname
                    }
                    // Drains the rest of the rejected entry, since liesGedeckelt stopped right
                    // after the read that crossed its limit.
                    gelesen += ueberspringe(zip, GRENZE_ARCHIV - gelesen)
                    continue
                }

                geoeffnet++
                try {
                    // Only the lists are kept; a notice produced for the entry, such as the HLS
                    // message, is dropped.
                    ergebnis += lies(daten, dateiname, imArchiv = true, pruefe).listen
                } catch (e: CancellationException) {
                    // A cancellation from pruefe must reach the caller, so it is rethrown before
                    // the generic catch below swallows every other failure.
                    throw e
                } catch (e: Exception) {
                    // Ein unlesbarer Eintrag wird übersprungen.
                }
            }
        }

        // Joins up to two sentences, e.g. "a.csv, b.xml: zu groß (über 64 MB)." followed by the
        // incomplete-archive sentence; null when there is nothing to report.
        val hinweis = buildList {
            if (zuGross.isNotEmpty()) add(
                zuGross.joinToString(", ") +
                        ": zu groß (über " +
                        "${GRENZE_EINTRAG / (1024 * 1024)} MB).",
            )
            if (!ganz) add(
                "Das Archiv war zu groß und wurde nicht ganz gelesen.",
            )
        }.takeIf { it.isNotEmpty() }?.joinToString(" ")

        return ImportDatei(ImportFormat.ZIP, ergebnis, hinweis)
    }

    /**
     * Reads and discards until end of stream or until the running total exceeds grenze, so the
     * total can pass grenze by up to one 64 KB buffer; with a negative grenze nothing is read,
     * with zero exactly one read happens.
     */
    private fun ueberspringe(ein: InputStream, grenze: Long): Long {
        val puffer = ByteArray(64 * 1024)
        var gesamt = 0L
        while (gesamt <= grenze) {
            val n = ein.read(puffer)
            if (n < 0) break
            gesamt += n
        }
        return gesamt
    }

    /**
     * Returns the bytes and their count when the stream ends within grenze; once the count passes
     * grenze it returns null with that count and the caller must skip the rest. Example: grenze
     * 100 KB, a 150 KB entry and full 64 KB reads give null and 128 KB.
     */
    private fun liesGedeckelt(ein: InputStream, grenze: Long): Pair<ByteArray?, Long> {
        val aus = ByteArrayOutputStream()
        val puffer = ByteArray(64 * 1024)
        var gesamt = 0L
        while (true) {
            val n = ein.read(puffer)
            if (n < 0) return aus.toByteArray() to gesamt
            gesamt += n
            if (gesamt > grenze) return null to gesamt
            aus.write(puffer, 0, n)
        }
    }

    // -----------------------------------------------------------------------
    // Spotify
    // -----------------------------------------------------------------------

    /**
     * Liest einen JSON-Export: ein Array von Titeln, ein Objekt mit
     * `playlists` und/oder `tracks`. Leere Listen aus einem Objekt fallen weg.
     */
    fun json(text: String, name: String): List<ImportListe> {
        // A leading byte-order mark is removed before tokenising; the first JSON value decides the
        // branch, and any value other than an array or object yields an empty result.
        val roh = JSONTokener(text.removePrefix("\uFEFF")).nextValue()
        val ergebnis = mutableListOf<ImportListe>()

        when (roh) {
            is JSONArray -> {
                // A top-level array is one list named after the file; this early return bypasses
                // the filter at the end, so the list is kept even without entries.
                ergebnis += ImportListe(name, eintraegeAus(roh))
                return ergebnis
            }

            is JSONObject -> {
                val listen = roh.optJSONArray("playlists")
                if (listen != null) {
                    for (i in 0 until listen.length()) {
                        // Non-object items and playlists without an items or tracks array are
                        // skipped; the list name falls back from name to title to the file name.
                        val liste = listen.optJSONObject(i) ?: continue
                        val titel = liste.optJSONArray("items")
                            ?: liste.optJSONArray("tracks")
                            ?: continue
                        ergebnis += ImportListe(
                            name = liste.text("name") ?: liste.text("title") ?: name,
                            eintraege = eintraegeAus(titel),
                        )
                    }
                }
                // A tracks array beside playlists adds one more list after them.
                val lieder = roh.optJSONArray("tracks")
                if (lieder != null) {
                    // Stehen daneben Alben oder Künstler, ist es die Spotify-Bibliothek
                    // und ihre Titel sind die Lieblingssongs.
                    ergebnis += ImportListe(
                        name = when {
                            roh.has("albums") || roh.has("artists") ->
                                "Lieblingssongs (Spotify)"

                            else -> name
                        },
                        eintraege = eintraegeAus(lieder),
                    )
                }
            }

            else -> Unit
        }

        // Drops lists from the object branch that ended up without usable entries.
        return ergebnis.filterNot { it.eintraege.isEmpty() }
    }

    /**
     * Missing keys and JSON null both give null; optString turns numbers into text, so a numeric
     * duration_ms such as 215000 still parses below.
     */
    private fun JSONObject.text(k: String): String? =
        if (isNull(k)) null else optString(k).trim().ifEmpty { null }

    private fun eintraegeAus(a: JSONArray): List<ImportEintrag> = buildList {
        for (i in 0 until a.length()) {
            // Array elements that are not objects are ignored.
            val z = a.optJSONObject(i) ?: continue

            // Lokale Titel aus der Spotify-App stehen nur als URI da.
            val lokal = z.optJSONObject("localTrack")
            if (lokal != null) {
                // A local title either becomes an entry from its URI or is skipped; other fields
                // of such an item are never read.
                spotifyLokal(lokal.text("uri"))?.let { add(it) }
                continue
            }

            // Items may wrap their data in a track object or carry it directly.
            val t = z.optJSONObject("track") ?: z
            // The artist comes from the first present field; an artists array may mix objects with
            // a name and plain strings, e.g. [{"name":"A"},"B"] gives "A, B". Durations in
            // milliseconds are truncated to seconds, e.g. 215999 gives 215.
            val eintrag = ImportEintrag(
                interpret = (t.text("artistName")
                    ?: t.text("artist")
                    ?: t.optJSONArray("artists")?.let { namen ->
                        List(namen.length()) { idx ->
                            namen.optJSONObject(idx)?.text("name")
                                ?: namen.optString(idx).ifBlank { null }
                        }.filterNotNull().joinToString(", ")
                    }
                    ?: t.text("creator"))?.ifBlank { null },
                titel = t.text("trackName")
                    ?: t.text("title")
                    ?: (t.opt("track") as? String)?.trim()
                    ?: t.text("name"),
                dauerS = (t.text("duration_ms") ?: t.text("durationMs"))
                    ?.toLongOrNull()?.let { (it / 1000).toInt() },
                pfad = (t.text("location") ?: t.text("path"))?.let { pfadAus(it) },
            )
            // An entry needs a title or a path; an artist alone is not enough.
            if (eintrag.titel != null || eintrag.pfad != null) add(eintrag)
        }
    }

    /**
     * Lokaler Spotify-Titel: Teil 2 ist der Interpret, Teil 4 der Titel und
     * Teil 5 die Dauer in Sekunden; die Teile sind URL-kodiert.
     */
    private fun spotifyLokal(uri: String?): ImportEintrag? {
        // Example: spotify:local:Daft+Punk:X:One+More+Time:320 splits into six parts; part 3 is
        // not read, and anything not marked local in part 1 is rejected.
        val t = uri?.split(':') ?: return null
        if (t.size < 6 || t[1] != "local") return null
        // URLDecoder turns + into a space, so the example gives the artist Daft Punk and the title
        // One More Time; a part that fails to decode is kept raw, and an empty part becomes null.
        fun teil(s: String) = runCatching { URLDecoder.decode(s, "UTF-8") }
            .getOrDefault(s).trim().ifEmpty { null }
        // A missing title returns null from the whole function, while a missing or non-positive
        // duration only leaves dauerS null.
        return ImportEintrag(
            interpret = teil(t[2]),
            titel = teil(t[4]) ?: return null,
            dauerS = t[5].toIntOrNull()?.takeIf { it > 0 },
        )
    }

    // -----------------------------------------------------------------------
    // Serato
    // -----------------------------------------------------------------------

    /**
     * Ein Feld besteht aus vier Bytes Kennung, vier Bytes Länge und dem Inhalt.
     * Die Pfade stehen in Feldern innerhalb von `otrk`, als UTF-16BE.
     */
    fun serato(bytes: ByteArray, name: String): ImportListe {
        val eintraege = mutableListOf<ImportEintrag>()

        // Only ptrk fields nested one level inside otrk fields are read; every other field is
        // stepped over by its length. Each path is decoded as UTF-16BE and passed through pfadAus.
        seratoFelder(bytes, 0, bytes.size) { kennung, von, bis ->
            if (kennung == "otrk") {
                seratoFelder(bytes, von, bis) { k, a, b ->
                    if (k == "ptrk") {
                        eintraege += ImportEintrag(
                            pfad = pfadAus(String(bytes, a, b - a, Charsets.UTF_16BE)),
                        )
                    }
                }
            }
        }

        // `%%` trennt im Namen verschachtelte Ebenen.
        return ImportListe(
            name = name.replace("%%", " / "),
            eintraege = eintraege,
        )
    }

    /**
     * Walks consecutive fields from von to bis and hands each identifier with its content range
     * anfang until anfang + laenge to tu; the length is read as a big-endian 32-bit integer,
     * ByteBuffer's default order.
     */
    private fun seratoFelder(
        bytes: ByteArray,
        von: Int,
        bis: Int,
        tu: (String, Int, Int) -> Unit,
    ) {
        var p = von
        // A field header needs eight bytes; a trailing fragment shorter than that is ignored.
        while (p + 8 <= bis) {
            val kennung = String(bytes, p, 4, Charsets.ISO_8859_1)
            val laenge = ByteBuffer.wrap(bytes, p + 4, 4).int
            val anfang = p + 8
            // A negative length or one reaching past bis ends the walk, so no read leaves the
            // range. Example: with bis 20, a field at 0 with length 12 ends exactly at 20 and is
            // accepted; length 13 stops the walk.
            if (laenge < 0 || laenge > bis - anfang) break
            tu(kennung, anfang, anfang + laenge)
            p = anfang + laenge
        }
    }

    // -----------------------------------------------------------------------
    // AIMP
    // -----------------------------------------------------------------------

    /**
     * Liest eine AIMP-Liste: der Listenname steht im Abschnitt SUMMARY, die
     * Einträge im Abschnitt CONTENT.
     */
    fun aimp(text: String, name: String): ImportListe {
        // Name of the current section, e.g. #-----CONTENT-----# becomes CONTENT after trimming #
        // and - and upper-casing.
        var block = ""
        var listenname: String? = null
        val eintraege = mutableListOf<ImportEintrag>()

        for (raw in text.removePrefix("\uFEFF").lineSequence()) {
            val z = raw.trim()

            if (z.startsWith("#-----")) {
                block = z.trim('#', '-').uppercase()
                continue
            }
            // Only a Name= line inside SUMMARY names the list; a blank value keeps the file name.
            if (block == "SUMMARY" && z.startsWith("Name=")) {
                listenname = z.substringAfter('=').trim().ifBlank { null }
                continue
            }
            // Outside CONTENT nothing is read, and lines starting with - are skipped there as
            // well.
            if (block != "CONTENT" || z.isEmpty() || z.startsWith("-")) continue

            // Fields are split at |: field 0 is the path, 1 the title, 2 the artist; missing or
            // empty fields become null, e.g. C:\a.mp3|Song|Band fills all three.
            val t = z.split('|')
            eintraege += ImportEintrag(
                pfad = pfadAus(t[0]),
                interpret = t.getOrNull(2)?.trim()?.ifEmpty { null },
                titel = t.getOrNull(1)?.trim()?.ifEmpty { null },
            )
        }

        return ImportListe(name = listenname ?: name, eintraege = eintraege)
    }

    // -----------------------------------------------------------------------
    // Tabelle und Text
    // -----------------------------------------------------------------------

    /**
     * Liest eine Tabelle mit Kopfzeile (Trenner Tab, Semikolon oder Komma) oder,
     * wenn keine passende Kopfzeile da ist, eine Zeile je Titel.
     */
    fun tabelleOderText(text: String, name: String): ImportDatei {
        // Blank lines are dropped first, so the header is the first non-blank line and no data row
        // is empty.
        val zeilen = text.removePrefix("\uFEFF").lines().filter { it.isNotBlank() }
        if (zeilen.isEmpty()) {
            // Empty input still yields one empty list named after the file.
            return ImportDatei(ImportFormat.TEXT, listOf(ImportListe(name, emptyList())))
        }

        // Der Trenner, der die erste Zeile in die meisten Zellen teilt.
        val trenner = listOf('\t', ';', ',')
            .maxBy { t -> zellen(zeilen[0], t).size }
        // The delimiter is the one that splits the header into the most cells, ties going to the
        // earlier of tab, semicolon and comma; e.g. "Title;Artist, feat." gives two cells for both
        // semicolon and comma, so semicolon wins. Header cells are trimmed and lower-cased to
        // match the column lists.
        val kopf = zellen(zeilen[0], trenner).map { it.trim().lowercase() }

        // spaltenIndex tries candidate names in list order, so a header with both name and title
        // uses title, which comes earlier in SPALTE_TITEL.
        val spalteTitel = spaltenIndex(kopf, SPALTE_TITEL)
        val spalteOrt = spaltenIndex(kopf, SPALTE_ORT)

        // Ein YouTube-Export aus Google Takeout hat nur Video-Kennungen, keine Titel.
        if (spalteTitel == null && spalteOrt == null) {
            // Matches video id, video-id and videoid; this notice is returned only when neither a
            // title nor a location column was found.
            if (kopf.any { it.replace("-", " ") == "video id" || it == "videoid" }) {
                return ImportDatei(
                    ImportFormat.TABELLE,
                    emptyList(),
                    "Die YouTube-Liste aus Google Takeout enthält nur Video-Kennungen, keine Titel. " +
                            "Über tunemymusic.com lässt sie sich als CSV mit Titeln exportieren.",
                )
            }
        }

        // With fewer than two header cells or without a title or location column, every line, the
        // header included, is read as free text through textZeile.
        if (kopf.size < 2 || (spalteTitel == null && spalteOrt == null)) {
            val eintraege = zeilen.mapNotNull { textZeile(it) }
            return ImportDatei(ImportFormat.TEXT, listOf(ImportListe(name, eintraege)))
        }

        val spalteInterpret = spaltenIndex(kopf, SPALTE_INTERPRET)
        val spalteListe = spaltenIndex(kopf, SPALTE_LISTE)
        val spalteMs = spaltenIndex(kopf, SPALTE_DAUER_MS)
        val spalteDauer = spaltenIndex(kopf, SPALTE_DAUER)

        // Nach der Listenspalte gruppiert; ohne sie landet alles unter dem Dateinamen.
        val geordnet = linkedMapOf<String, MutableList<ImportEintrag>>()

        for (z in zeilen.drop(1)) {
            val c = zellen(z, trenner)

            // A milliseconds column wins over a plain duration column, e.g. 215000 gives 215
            // seconds; if it is missing or unreadable, the duration column goes through dauerAus.
            val dauer = zellenWert(c, spalteMs)?.toDoubleOrNull()?.let { (it / 1000).toInt() }
                ?: zellenWert(c, spalteDauer)?.let(::dauerAus)

            val eintrag = ImportEintrag(
                pfad = zellenWert(c, spalteOrt)?.let(::pfadAus),
                interpret = zellenWert(c, spalteInterpret),
                titel = zellenWert(c, spalteTitel),
                dauerS = dauer,
            )
            // Rows with neither location nor title are skipped, including rows holding only an
            // artist.
            if (eintrag.pfad == null && eintrag.titel == null) continue

            // Rows without a playlist cell go to the file name. The linked map keeps groups in
            // order of first appearance, so interleaved rows of lists A, B, A give A then B.
            geordnet.getOrPut(zellenWert(c, spalteListe) ?: name) { mutableListOf() } += eintrag
        }

        val listen = geordnet.map { (listenname, eintraege) ->
            ImportListe(listenname, eintraege)
        }

        return ImportDatei(ImportFormat.TABELLE, listen)
    }

    /**
     * Returns the header index of the first candidate found, checking candidates in their list
     * order, or null when none is present.
     */
    private fun spaltenIndex(kopf: List<String>, namen: List<String>): Int? {
        for (n in namen) kopf.indexOf(n).let { if (it >= 0) return it }
        return null
    }

    /**
     * Null for a missing column, a row too short for the index, or a blank cell; otherwise the
     * trimmed value.
     */
    private fun zellenWert(c: List<String>, i: Int?): String? =
        i?.let { c.getOrNull(it)?.trim()?.ifBlank { null } }

    /**
     * Zerlegt eine Zeile in Zellen. Felder in Anführungszeichen dürfen den
     * Trenner enthalten; `""` darin steht für ein Anführungszeichen.
     */
    fun zellen(zeile: String, trenner: Char): List<String> {
        // Example: a,"b,c",d gives a, b,c and d; "x ""y""" gives x "y"; a trailing delimiter adds
        // a final empty cell, and an empty line gives one empty cell.
        val ergebnis = mutableListOf<String>()
        val c = StringBuilder()
        var inAnfuehrung = false
        // True until the current cell holds a non-space character or a quote has opened; only then
        // can a quote start a quoted field, so the quote in 12" Remix stays literal.
        var amAnfang = true

        var i = 0
        while (i < zeile.length) {
            val x = zeile[i]
            when {
                // A doubled quote inside quotes is one literal quote; i is advanced here and again
                // at the end of the loop, consuming both characters.
                inAnfuehrung && x == '"' && i + 1 < zeile.length && zeile[i + 1] == '"' -> {
                    c.append('"'); i++
                }
                // After the closing quote, further characters up to the next delimiter are
                // appended as they are.
                inAnfuehrung && x == '"' -> inAnfuehrung = false
                inAnfuehrung -> c.append(x)
                x == '"' && amAnfang -> inAnfuehrung = true
                // The delimiter has its own increment and continue, so it skips the amAnfang
                // update below and the next cell starts fresh.
                x == trenner -> {
                    ergebnis += c.toString(); c.clear(); amAnfang = true
                    i++
                    continue
                }
                else -> c.append(x)
            }
            // Leading spaces keep amAnfang true, so in a, "b" the quote still opens a field; the
            // cell then reads " b", which callers trim.
            if (x != ' ' || c.isNotBlank() || inAnfuehrung) amAnfang = false
            i++
        }
        ergebnis += c.toString()
        return ergebnis
    }

    /**
     * Dauer in Sekunden aus einer Zeitangabe mit Doppelpunkt oder aus einer
     * Zahl; `null`, wenn sie unlesbar oder nicht positiv ist.
     */
    fun dauerAus(s: String): Int? {
        val t = s.trim()

        if (':' in t) {
            // Each part must be an integer, otherwise the whole function returns null; parts are
            // folded in base 60, e.g. 3:45 gives 225 and 1:02:03 gives 3723, while 0:00 gives
            // null.
            val teile = t.split(':').map { it.trim().toIntOrNull() ?: return null }
            val sekunden = teile.fold(0) { acc, v -> acc * 60 + v }
            return sekunden.takeIf { it > 0 }
        }

        // A plain number may have a fraction and is truncated, e.g. 215.7 gives 215; zero and
        // negative values give null.
        return t.toDoubleOrNull()?.toInt()?.takeIf { it > 0 }
    }

    /**
     * Macht aus einer Textzeile einen Eintrag: Webadressen werden zum Pfad,
     * sonst werden Interpret und Titel getrennt. Kommentare, leere Zeilen und
     * Überschriften mit `:` am Ende ergeben `null`.
     */
    fun textZeile(roh: String): ImportEintrag? {
        // Lines are capped at 500 characters, and lines starting with # are comments.
        val z = roh.trim().take(500)
        if (z.isEmpty() || z.startsWith("#")) return null

        if (z.startsWith("http://", true) || z.startsWith("https://", true)) {
            // Web addresses become the path unchanged, without going through pfadAus.
            return ImportEintrag(pfad = z)
        }

        // ZEITMARKE is removed before NUMMER, so "[03:15] 12. Artist - Song" loses both prefixes;
        // both patterns are anchored to the start of the line.
        val bereinigt = z
            .replace(ZEITMARKE, "")
            .replace(NUMMER, "")
        // Lines left empty or ending in a colon, e.g. Side A:, count as headings and are dropped.
        if (bereinigt.isBlank() || bereinigt.endsWith(":")) return null

        val (interpret, titel) = trenne(bereinigt)
        return ImportEintrag(interpret = interpret, titel = titel)
    }

    /**
     * Optional opening bracket or parenthesis, m:ss or mm:ss, an optional :ss, an optional closing
     * bracket and trailing spaces, e.g. "(1:02:03) ".
     */
    private val ZEITMARKE = Regex("""^[\[(]?\d{1,2}:\d{2}(:\d{2})?[\])]?\s*""")
    /**
     * One to three digits, an optional dot, parenthesis or colon, then at least one space, e.g.
     * "7) "; "1999 Song" keeps its four-digit number.
     */
    private val NUMMER = Regex("""^\d{1,3}[.):]?\s+""")

    /**
     * Trennt Interpret und Titel am [TRENNER]. Fehlt er oder ist eine Seite
     * leer, ist alles der Titel.
     */
    fun trenne(s: String): Pair<String?, String?> {
        // Input is capped at 1000 characters.
        val z = s.trim().take(1000)
        if (z.isEmpty()) return null to null

        // Only the first separator splits, e.g. "A - B - C" gives A and "B - C"; hyphens without
        // spaces around them, as in Jay-Z, never split.
        val treffer = TRENNER.find(z)
            ?: return null to z

        val a = z.substring(0, treffer.range.first).trim()
        val b = z.substring(treffer.range.last + 1).trim()

        return if (a.isNotEmpty() && b.isNotEmpty()) a to b else null to z
    }

    /**
     * Whitespace, then a hyphen, en dash or em dash, then whitespace.
     */
    private val TRENNER = Regex("""\s+[-–—]\s+""")

    /** Webadressen bleiben, wie sie sind; andere Pfade löst [Pfade] auf. */
    fun pfadAus(roh: String): String {
        val p = roh.trim()
        // Only http and https addresses, compared case-insensitively, skip resolution.
        if (p.startsWith("http://", true) || p.startsWith("https://", true)) return p
        // Pfade.aufloesen receives an empty second argument; when it returns null the trimmed
        // input is kept.
        return Pfade.aufloesen(p, "") ?: p
    }

    /** Ersetzt XML-Entitäten durch ihre Zeichen. */
    fun xmlText(s: String): String =
        s.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&amp;", "&")

    // -----------------------------------------------------------------------
    // ASX
    // -----------------------------------------------------------------------

    /** Inhalt des ersten Tags [tag] ohne Attribute in [s]. */
    private fun asxTagIn(s: String, tag: String): String? {
        // Finds only the exact opening tag, so a tag with attributes is not matched; the search
        // ignores case, and the closing tag is searched from the opening tag's position.
        val von = s.indexOf("<$tag>", ignoreCase = true)
        if (von < 0) return null
        val bis = s.indexOf("</$tag>", von, ignoreCase = true)
        if (bis < 0) return null
        // tag.length + 2 skips the angle brackets around the name; entities are then replaced, and
        // empty content gives null.
        return xmlText(s.substring(von + tag.length + 2, bis)).trim().ifEmpty { null }
    }

    /** Nächstes `<entry` ab [von], das nicht Anfang eines längeren Tagnamens ist. */
    private fun asxEintragAb(text: String, von: Int): Int {
        // Requires > or whitespace right after <entry, so longer names such as <entryref are
        // passed over; i + 6 moves past the six characters of <entry.
        var i = text.indexOf("<entry", von, ignoreCase = true)
        while (i >= 0) {
            val nach = text.getOrNull(i + 6)
            val ganz = nach == '>' || nach?.isWhitespace() == true
            if (ganz) return i
            i = text.indexOf("<entry", i + 6, ignoreCase = true)
        }
        return -1
    }

    /**
     * Liest eine ASX-Liste; jeder `<entry` mit einem `<ref href=…>` wird ein
     * Eintrag. Der Listenname ist der Titel vor dem ersten Eintrag.
     */
    fun asx(text: String, name: String): ImportListe {
        val eintraege = mutableListOf<ImportEintrag>()
        val erster = asxEintragAb(text, 0)

        // Only the first ref with a quoted href in each entry counts; entries without one add
        // nothing.
        val href = Regex("""<ref\s+href\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
        var i = erster
        while (i >= 0) {
            // One entry's slice runs to the next accepted <entry or the end of the text and is cut
            // at its first </entry>, so tags after the entry do not leak in.
            val bis = asxEintragAb(text, i + 6).let { if (it < 0) text.length else it }
            val stueck = text.substring(i, bis).let { s ->
                val ende = s.indexOf("</entry>", ignoreCase = true)
                if (ende < 0) s else s.substring(0, ende)
            }
            href.find(stueck)?.groupValues?.get(1)?.let { ort ->
                eintraege += ImportEintrag(
                    pfad = pfadAus(xmlText(ort)),
                    interpret = asxTagIn(stueck, "author"),
                    titel = asxTagIn(stueck, "title"),
                )
            }
            i = asxEintragAb(text, i + 6)
        }

        // The list title is searched only before the first entry, so entry titles never become the
        // list name; with no entries the whole text is searched.
        val kopf = if (erster >= 0) text.substring(0, erster) else text
        return ImportListe(
            name = asxTagIn(kopf, "title") ?: name,
            eintraege = eintraege,
        )
    }

    // -----------------------------------------------------------------------
    // M3U
    // -----------------------------------------------------------------------

    /**
     * Liest eine M3U-Liste. Angaben aus Kommentarzeilen gelten für den
     * nächsten Pfad.
     */
    fun m3u(text: String, name: String): ImportListe {
        // info holds what #EXTINF and #EXTVDJ lines said about the next path and is cleared once a
        // path uses it.
        var listenname: String? = null
        var info: ImportEintrag? = null
        val eintraege = mutableListOf<ImportEintrag>()

        for (raw in text.removePrefix("\uFEFF").lineSequence()) {
            val z = raw.trim()
            if (z.isEmpty()) continue

            // The #PLAYLIST prefix is case-sensitive; a later such line overrides an earlier one.
            if (z.startsWith("#PLAYLIST:")) {
                listenname = z.substringAfter(':').trim().ifBlank { null }
                continue
            }
            if (z.startsWith("#EXTINF:")) {
                // Vor dem ersten Komma außerhalb von Anführungszeichen steht die Dauer, danach der Titel.
                val rest = z.substringAfter(':')
                // Example: #EXTINF:-1 tvg-name="a,b",Band - Song splits at the comma after the
                // quotes, so the title part is Band - Song; the duration is the first word before
                // that comma, and -1 or non-numbers give null.
                val komma = kommaAusserhalbAnfuehrung(rest)
                val vorn = if (komma >= 0) rest.substring(0, komma) else rest
                val dauer = vorn.trim().substringBefore(' ').toIntOrNull()?.takeIf { it > 0 }
                // Without a comma the title part is empty and trenne returns two nulls.
                val (interpret, titel) = trenne(if (komma >= 0) rest.substring(komma + 1) else "")
                // A new #EXTINF replaces any pending info entirely, so #EXTVDJ data seen before it
                // for the same path is lost.
                info = ImportEintrag(interpret = interpret, titel = titel, dauerS = dauer)
                continue
            }
            if (z.startsWith("#EXTVDJ:")) {
                val interpret = tag(z, "artist")
                val titel = tag(z, "title")
                val dauer = tag(z, "songlength")?.toDoubleOrNull()?.toInt()
                // #EXTVDJ merges into pending info: its own tags win, and missing ones keep values
                // from a preceding #EXTINF.
                info = ImportEintrag(
                    interpret = interpret ?: info?.interpret,
                    titel = titel ?: info?.titel,
                    dauerS = dauer ?: info?.dauerS,
                )
                continue
            }
            // Other # lines are ignored without clearing info, so directives between #EXTINF and
            // the path keep the metadata attached.
            if (!z.startsWith("#")) {
                // A path without preceding metadata becomes an entry holding only the path.
                eintraege += (info ?: ImportEintrag()).copy(pfad = pfadAus(z))
                info = null
            }
        }

        return ImportListe(name = listenname ?: name, eintraege = eintraege)
    }

    /**
     * Each quote toggles the quoted state; returns the index of the first comma outside quotes, or
     * -1.
     */
    private fun kommaAusserhalbAnfuehrung(s: String): Int {
        var inAnf = false
        for (k in s.indices) {
            val c = s[k]
            if (c == '"') {
                inAnf = !inAnf
            } else if (c == ',' && !inAnf) {
                return k
            }
        }
        return -1
    }

    /**
     * Lazily matches the first pair of opening and closing tags of that name in the line, ignoring
     * case; name is inserted into the pattern as it is.
     */
    private fun tag(z: String, name: String): String? =
        Regex("<" + name + ">(.*?)</" + name + ">", RegexOption.IGNORE_CASE)
            .find(z)?.groupValues?.get(1)
            ?.let(::xmlText)?.trim()?.ifBlank { null }

    /** Liest eingefügten Text als Tabelle oder als Zeilen. */
    fun ausText(text: String, name: String): ImportDatei = tabelleOderText(text, name)

    // -----------------------------------------------------------------------
    // PLS
    // -----------------------------------------------------------------------

    fun pls(text: String, name: String): ImportListe {
        // Keys are lower-cased, so File1 and file1 are the same key and a repeated key keeps its
        // last value; lines without = or starting with = are skipped. Only fileN keys with an
        // integer N become entries, sorted numerically so File10 follows File2; titleN is split by
        // trenne and lengthN must be a positive integer.
        val werte = HashMap<String, String>()
        for (zeile in text.lineSequence()) {
            val gl = zeile.indexOf('=')
            if (gl <= 0) continue
            werte[zeile.substring(0, gl).trim().lowercase()] =
                zeile.substring(gl + 1).trim()
        }

        val nummern = werte.keys.mapNotNull {
            if (it.startsWith("file")) it.removePrefix("file").toIntOrNull() else null
        }.sorted()

        return ImportListe(
            name = name,
            eintraege = nummern.mapNotNull { nr ->
                val ort = werte["file$nr"] ?: return@mapNotNull null
                val (i, t) = trenne(werte["title$nr"].orEmpty())
                ImportEintrag(
                    pfad = pfadAus(ort),
                    interpret = i,
                    titel = t,
                    dauerS = werte["length$nr"]?.toIntOrNull()?.takeIf { it > 0 },
                )
            },
        )
    }

    // -----------------------------------------------------------------------
    // XML-Formate
    // -----------------------------------------------------------------------

    internal object Xml {

        /** [pruefe] des laufenden [lies]-Aufrufs, für [parse]. */
        private val pruefeHier = ThreadLocal<(() -> Unit)?>()

        /**
         * Stores pruefe in a thread-local for one call so the shared parse can reach it without
         * passing it through every format function; finally removes it even when parsing fails, so
         * a later call on the same thread never sees a stale callback.
         */
        fun lies(
            bytes: ByteArray,
            kopf: String,
            name: String,
            pruefe: () -> Unit = {},
        ): ImportDatei {
            pruefeHier.set(pruefe)
            try {
                return liesFormat(bytes, kopf, name)
            } finally {
                pruefeHier.remove()
            }
        }

        /**
         * The first matching root marker wins, and kopf is only the sniffed prefix; the broad
         * <playlist test for XSPF stays last so that the more specific formats before it are found
         * first even when they contain that text.
         */
        private fun liesFormat(bytes: ByteArray, kopf: String, name: String): ImportDatei =
            when {
                kopf.contains("<WinampXML", ignoreCase = true) ->
                    ImportDatei(ImportFormat.B4S, listOf(b4s(bytes, name)))

                kopf.contains("<asx", ignoreCase = true) ->
                    ImportDatei(
                        ImportFormat.ASX,
                        listOf(ListenImport.asx(M3u.dekodiere(bytes), name)),
                    )

                kopf.contains("<plist", ignoreCase = true) ->
                    ImportDatei(ImportFormat.ITUNES, itunes(bytes))

                kopf.contains("<DJ_PLAYLISTS", ignoreCase = true) ->
                    ImportDatei(ImportFormat.REKORDBOX, rekordbox(bytes))

                kopf.contains("<NML", ignoreCase = true) ->
                    ImportDatei(ImportFormat.TRAKTOR, traktor(bytes))

                kopf.contains("<VirtualFolder", ignoreCase = true) ->
                    ImportDatei(ImportFormat.VIRTUALDJ, listOf(virtualdj(bytes, name)))

                kopf.contains("<smil", ignoreCase = true) ->
                    ImportDatei(ImportFormat.WPL, listOf(wpl(bytes, name)))

                kopf.contains("<playlist", ignoreCase = true) ->
                    ImportDatei(ImportFormat.XSPF, listOf(xspf(bytes, name)))

                else -> throw IllegalArgumentException("Unbekanntes XML-Format")
            }

        /** Parst mit [SicheresXml]; geprüft wird mit dem [pruefe] aus [pruefeHier]. */
        private fun parse(bytes: ByteArray, handler: DefaultHandler) =
            SicheresXml.parse(bytes, handler, pruefeHier.get() ?: { })

        // iTunes

        fun itunes(bytes: ByteArray): List<ImportListe> {
            // The maps, holders and result list are filled by ItunesHandler during parse; the
            // return value is whatever the handler added to listen.
            val ortZuTitel = HashMap<String, ImportEintrag>()

            val listen = mutableListOf<ImportListe>()

            // Verschachtelte dict/array-Ebenen der plist.
            val stapel = ArrayDeque<ItunesRahmen>()

            val text = StringBuilder()
            // Ref.ObjectRef gives the handler a mutable slot it can reassign while this function
            // keeps the same holder.
            val track = Ref.ObjectRef<HashMap<String, String>>()
            track.element = HashMap()
            val liste = Ref.ObjectRef<HashMap<String, String>>()
            liste.element = HashMap()
            val listenIds = Ref.ObjectRef<MutableList<String>>()
            listenIds.element = mutableListOf()

            parse(bytes, ItunesHandler(text, stapel, track, liste, listenIds, ortZuTitel, listen))
            return listen
        }

        /** Namen der offenen Ebenen, von außen nach innen. */
        fun itunesPfad(stapel: ArrayDeque<ItunesRahmen>): List<String> =
            stapel.map { it.name }

        /**
         * Files a plist value under the pending key of the innermost frame by depth: at depth 3
         * below a frame named Tracks it is a track attribute, below Playlists a playlist
         * attribute, and at depth 5 under Playlists and Playlist Items a Track ID is appended to
         * the current list's IDs. In an array frame the key stays set, so later values there keep
         * it.
         */
        fun itunesWert(
            stapel: ArrayDeque<ItunesRahmen>,
            track: Ref.ObjectRef<HashMap<String, String>>,
            liste: Ref.ObjectRef<HashMap<String, String>>,
            listenIds: Ref.ObjectRef<MutableList<String>>,
            v: String
        ) {
            // Values outside any frame or without a pending key are ignored.
            val ziel = stapel.lastOrNull() ?: return
            val schlüssel = ziel.key ?: return
            val pfad = itunesPfad(stapel)

            if (pfad.size == 3 && pfad[1] == "Tracks") track.element[schlüssel] = v

            if (pfad.size == 3 && pfad[1] == "Playlists") liste.element[schlüssel] = v

            if (pfad.size == 5 && pfad[1] == "Playlists" &&
                pfad[3] == "Playlist Items" && schlüssel == "Track ID"
            ) {
                listenIds.element += v
            }

            // In einem dict gehört jeder Wert nur zu seinem eigenen Schlüssel.
            if (ziel.istDict) ziel.key = null
        }

        // Rekordbox

        fun rekordbox(bytes: ByteArray): List<ImportListe> {
            // Results come back only through the maps, the stack of nullable name and entry-list
            // pairs, the flag and the list handed to RekordboxHandler.
            val alleTitel = HashMap<String, ImportEintrag>()
            val alleOrte = HashMap<String, ImportEintrag>()
            val listen = mutableListOf<ImportListe>()

            val nestung = ArrayDeque<Pair<String, MutableList<ImportEintrag>>?>()
            val inCollection = Ref.BooleanRef()

            parse(bytes, RekordboxHandler(inCollection, nestung, alleTitel, alleOrte, listen))
            return listen
        }

        // Traktor

        fun traktor(bytes: ByteArray): List<ImportListe> {
            // The current entry, current list and list name live in Ref slots so TraktorHandler
            // can change them while parsing; listen holds the results.
            val verzeichnisse = HashMap<String, ImportEintrag>()

            val listen = mutableListOf<ImportListe>()

            val eintrag = Ref.ObjectRef<HashMap<String, String>?>()
            val liste = Ref.ObjectRef<Pair<String, MutableList<ImportEintrag>>?>()
            val listenName = Ref.ObjectRef<String?>()

            parse(bytes, TraktorHandler(liste, eintrag, listenName, verzeichnisse, listen))
            return listen
        }

        /**
         * Concatenates volume, directory and file with nulls as empty text, e.g. HD, /:Music/: and
         * a.mp3 give HD/:Music/:a.mp3.
         */
        fun traktorSchluessel(volume: String?, dir: String?, file: String?): String =
            (volume ?: "") + (dir ?: "") + (file ?: "")

        /**
         * Turns every /: into /, so the example above becomes HD/Music/a.mp3.
         */
        fun traktorPfadVon(key: String): String = key.replace("/:", "/")

        // VirtualDJ

        fun virtualdj(bytes: ByteArray, name: String): ImportListe {
            // VirtualDjHandler appends to eintraege; this list always takes the file name.
            val eintraege = mutableListOf<ImportEintrag>()
            parse(bytes, VirtualDjHandler(eintraege))
            return ImportListe(name = name, eintraege = eintraege)
        }

        // B4S

        fun b4s(bytes: ByteArray, name: String): ImportListe {
            val eintraege = mutableListOf<ImportEintrag>()
            val titel = Ref.ObjectRef<String?>()
            val spur = Ref.ObjectRef<HashMap<String, String>?>()

            val text = StringBuilder()

            parse(bytes, B4sHandler(text, titel, spur, eintraege))
            // The list title comes from the handler if it set one, otherwise from the file name;
            // wpl and xspf below work the same way.
            return ImportListe(name = titel.element ?: name, eintraege = eintraege)
        }

        // WPL

        fun wpl(bytes: ByteArray, name: String): ImportListe {
            val eintraege = mutableListOf<ImportEintrag>()
            val titel = Ref.ObjectRef<String?>()

            val text = StringBuilder()
            val imKopf = Ref.BooleanRef()

            parse(bytes, WplHandler(text, imKopf, eintraege, titel))
            return ImportListe(name = titel.element ?: name, eintraege = eintraege)
        }

        // XSPF

        fun xspf(bytes: ByteArray, name: String): ImportListe {
            val eintraege = mutableListOf<ImportEintrag>()
            val titel = Ref.ObjectRef<String?>()

            val text = StringBuilder()
            val spur = Ref.ObjectRef<HashMap<String, String>?>()

            parse(bytes, XspfHandler(text, spur, eintraege, titel))
            return ImportListe(name = titel.element ?: name, eintraege = eintraege)
        }

    }

    // -----------------------------------------------------------------------
    // Tafeln
    // -----------------------------------------------------------------------

    /** Endungen der Einträge, die in einem Archiv gelesen werden. */
    private val ENDUNGEN = setOf(
        "m3u", "m3u8", "pls", "xspf", "wpl", "zpl", "b4s", "asx", "wax", "aimppl",
        "aimppl4", "xml", "nml", "crate", "json", "csv", "tsv", "txt", "plist", "vdjfolder",
    )

    /** Mögliche Kopfzeilen der Titelspalte, in dieser Reihenfolge gesucht. */
    private val SPALTE_TITEL = listOf(
        "track name", "track title", "trackname", "track_name",
        "title", "titel",
        "song", "song title", "song name", "songname", "songtitel",
        "name", "track",
    )

    /** Mögliche Kopfzeilen der Interpretenspalte, in dieser Reihenfolge gesucht. */
    private val SPALTE_INTERPRET = listOf(
        "artist name(s)", "artist name", "artist", "artists", "artist(s)",
        "track artist", "artist_name", "artistname",
        "interpret", "interpreten",
        "künstler", "kuenstler", "creator",
    )

    private val SPALTE_ALBUM = listOf("album name", "album")

    /**
     * Header names of the column used to group table rows into separate lists.
     */
    private val SPALTE_LISTE = listOf(
        "playlist name", "playlist", "wiedergabeliste",
    )

    /**
     * Header names of the location column; a table needs this or a title column to be read as a
     * table.
     */
    private val SPALTE_ORT = listOf(
        "location", "ort", "speicherort", "pfad",
        "path", "file", "datei", "dateipfad", "filename",
    )

    /**
     * Duration columns in milliseconds, preferred over SPALTE_DAUER.
     */
    private val SPALTE_DAUER_MS = listOf("track duration (ms)", "duration (ms)", "duration_ms")
    /**
     * Duration columns read by dauerAus, as colon-separated time or as plain seconds.
     */
    private val SPALTE_DAUER = listOf("time", "zeit", "dauer", "länge", "laenge", "duration", "length")

}
