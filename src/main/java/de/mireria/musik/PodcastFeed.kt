/*
 * Turns a podcast RSS feed into a Podcast and its Folge list, and turns iTunes and fyyd search
 * JSON into Podcast lists. lies passes the bytes to SicheresXml.parse with a SAX handler that
 * fills one map for the channel and one map per item, using the element path to tell channel
 * fields from item fields. After an item ends, folge turns its map into a Folge, calling datumAus,
 * dauerAus and ohneHtml. Podcast and episode ids come from kennung, so the same feed URL or GUID
 * always gives the same id. The object holds no mutable state between calls; each call to lies
 * keeps its own maps.
 */
package de.mireria.musik

import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.util.Locale
import javax.xml.parsers.ParserConfigurationException

import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

// Liest RSS-Podcast-Feeds (RSS 2.0 mit iTunes-Erweiterungen) in Folgen: Abbildung Kanal→Podcast,
// Eintrag→Folge, Datumsparsen und HTML-Blättern für Beschreibungen.

/**
 * Parst RSS-2.0-Podcast-Feeds (inkl. `itunes:`-Erweiterungen) zu [Folge]-Einträgen. Tolerant ggü.
 * Schwachsinnigem (fehlende Dauer/GUID/Datum); das eigentliche XML-Parsen übernimmt [SicheresXml].
 * Folge-Identität ist die GUID, ersatzweise die Audio-URL; gespeichert wird statt der URL eine
 * stabile [kennung] davon.
 */
object PodcastFeed {

    /** Ergebnis des Parsens eines Feeds: der Podcast selbst und seine Folgen (neueste zuerst). */
    class Ergebnis(val podcast: Podcast, val folgen: List<Folge>)

    // RFC-822-Parser für RSS-Datumsangaben. Akzeptiert zwei- oder vierstellige Jahre und
    // optionale Sekunden, z. B. "26 May 2026 21:03:00 +0000" oder "21 May 26 07:00 +0100".
    @Suppress("MagicNumber") // Schichtzahlen der RFC-822-Grammatik, kein Domänenwissen
    private val RFC822: DateTimeFormatter = DateTimeFormatterBuilder()
        .parseCaseInsensitive()
        .parseLenient()
        .appendPattern("d MMM ")
        .appendValueReduced(ChronoField.YEAR, 2, 4, 1970)
        .appendPattern(" H:mm")
        .optionalStart().appendPattern(":ss").optionalEnd() // Sekunden sind optional
        .appendPattern(" XX")
        .toFormatter(Locale.US)

    // Benannte Zonenkürzel, die RSS-Feeds (und das RFC-822-Original) verwenden, auf feste
    // Versätze gemappt.
    @Suppress("MagicNumber") // Zonentabelle, ihre offsets sind die Daten
    private val ZONEN = mapOf(
        "GMT" to "+0000", "UT" to "+0000", "UTC" to "+0000", "Z" to "+0000",
        "CET" to "+0100", "MEZ" to "+0100", "CEST" to "+0200", "MESZ" to "+0200", "BST" to "+0100",
        "EST" to "-0500", "EDT" to "-0400", "CST" to "-0600", "CDT" to "-0500",
        "MST" to "-0700", "MDT" to "-0600", "PST" to "-0800", "PDT" to "-0700",
    )


    /**
     * The character after '<' must be a letter, '/', '!' or '?', so a bare '<' in text such as 'a
     * < b' is not treated as a tag.
     */
    private val TAG = Regex("<[a-zA-Z/!?][^<>]*>")     // HTML-Tags, fürs Blättern von Beschreibungen
    /**
     * Matches <br>, opening <li> and the closing tags of block elements, ignoring case. ohneHtml
     * turns these into newlines before TAG removes the remaining tags, so paragraph and list
     * boundaries survive as separate lines.
     */
    private val ZEILENENDE =
        Regex("(?i)<br\\b[^<>]*>|</(p|div|li|h[1-6]|tr|ul|ol|blockquote)>|<li\\b[^<>]*>")

    // Benannte HTML-Entitäten, die dekodiert werden, statt eines ganzen HTML-Parsers. Numerische
    // Entitäten (&#228;, &#x00e4;) werden sowieso gedeckt; was nicht bekannt ist, bleibt stehen.
    private val ENTITIES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
        "auml" to "ä", "ouml" to "ö", "uuml" to "ü", "Auml" to "Ä", "Ouml" to "Ö", "Uuml" to "Ü",
        "szlig" to "ß", "euro" to "€", "eacute" to "é", "egrave" to "è", "agrave" to "à",
        "ccedil" to "ç", "copy" to "©", "shy" to "", "ndash" to "–", "mdash" to "—",
        "hellip" to "…", "laquo" to "«", "raquo" to "»", "bdquo" to "„", "ldquo" to "“",
        "rdquo" to "”", "lsquo" to "‘", "rsquo" to "’",
    )

    /** FNV-1a-Hex-Kennung: stabil über Neustarts, URL-frei. */
    fun kennung(text: String): String {
        // h starts at the 64-bit FNV offset basis, written as a signed Long. Each UTF-8 byte is
        // masked to 0..255 before the XOR so that negative bytes don't sign-extend, and is then
        // multiplied by the FNV prime. The hash relies on Long multiplication wrapping on
        // overflow.
        var h = -3750763034362895579L
        for (b in text.toByteArray(Charsets.UTF_8)) {
            h = (h xor (b.toLong() and 0xff)) * 1099511628211L
        }
        // toHexString reads h as unsigned and drops leading zeros, so an id has up to 16 hex
        // digits rather than a fixed length.
        return java.lang.Long.toHexString(h)
    }

    fun podcastKennung(feed: String): String =
        "p" + kennung(
            feed.trim()
                .removePrefix("https://")
                .removePrefix("http://")
                .trimEnd('/')
                .lowercase(),
        )

    /**
     * Liest einen Feed-Body zu [Podcast] + [Folge]n. [feed] ist die Abo-URL (aus ihr wächst die
     * Podcast-Kennung).
     *
     * [pruefe] wird an [SicheresXml.parse] durchgereicht.
     */
    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun lies(bytes: ByteArray, feed: String, pruefe: () -> Unit = {}): Ergebnis {
        val podcastId = podcastKennung(feed)
        // State shared with the handler below. kanal collects channel fields. eintrag is the map
        // of the item that is currently open, or null outside an item. sb collects the text of the
        // current element.
        val kanal = HashMap<String, String>()
        val folgen = ArrayList<Folge>()
        var eintrag: HashMap<String, String>? = null
        val sb = StringBuilder()
        // Der Elementpfad, um "title direkt im <item> vs. im <channel>" zu unterscheiden – ohne
        // ihn gewinnt der Feed-Titel oder der Episodentitel, je nachdem welcher Text zuletzt kam.
        val pfad = ArrayDeque<String>()
        // Set when an rss or rdf:rdf element appears anywhere in the document. It is checked only
        // after parsing, so a document that is not RSS is parsed in full before it is rejected.
        var istRss = false

        val handler = object : DefaultHandler() {
            override fun startElement(uri: String?, local: String?, q: String, a: Attributes) {
                // sb is cleared at every start and every end. An element's text is therefore only
                // what came after its last child, which is enough for the leaf elements read here.
                sb.setLength(0)
                // Matching uses the lowercased qualified name, so namespaced elements are only
                // recognised with the prefixes written here.
                val name = q.lowercase()
                if (name == "rss" || name == "rdf:rdf") istRss = true
                pfad.addLast(name)
                when (name) {
                    "item" -> eintrag = HashMap()
                    "enclosure" -> eintrag?.let { e ->
                        // Die erste Medienquelle gewinnt; eine, die keine Folge ergibt (Bild,
                        // PDF …), macht der nächsten Platz.
                        if (e["audio"] == null || folge(e, podcastId) == null) {
                            e.remove("audio"); e.remove("typ"); e.remove("groesse")
                            // Attributes are stored only inside an item; an enclosure outside any
                            // item is ignored because eintrag is null.
                            SicheresXml.wert(a, "url")?.let { e["audio"] = it.trim() }
                            SicheresXml.wert(a, "type")?.let { e["typ"] = it }
                            SicheresXml.wert(a, "length")?.let { e["groesse"] = it }
                        }
                    }
                    // <itunes:image href="…"/> – Bild auf Folgen- oder Kanal-Ebene.
                    "itunes:image" -> {
                        val bild = SicheresXml.wert(a, "href")
                        if (bild != null) {
                            val e = eintrag
                            // An item keeps the first image href it sees. Outside items the value
                            // is overwritten, so the last itunes:image there wins.
                            if (e != null) {
                                e.putIfAbsent("bild", bild.trim())
                            } else {
                                kanal["itunesbild"] = bild.trim()
                            }
                        }
                    }
                }
            }

            override fun characters(ch: CharArray, start: Int, length: Int) {
                // The length check runs before the append, so one chunk can push sb past 20,000
                // characters; later chunks of that element are dropped.
                if (sb.length < 20_000) sb.append(ch, start, length)  // Textfelder kappen
            }

            override fun endElement(uri: String?, local: String?, q: String) {
                val name = q.lowercase()
                val text = sb.toString().trim()
                // The current element is still on top of pfad, so size - 2 is its parent; it is
                // popped only at the end of this method.
                val eltern = pfad.getOrNull(pfad.size - 2)   // das Element, in dem dies endet
                val e = eintrag
                if (e != null) when (name) {
                    "item" -> {
                        // folge returns null for items without a usable audio enclosure, and those
                        // items are dropped. Resetting eintrag sends later elements to the channel
                        // branch.
                        folge(e, podcastId)?.let { folgen.add(it) }
                        eintrag = null
                    }
                    "guid" -> e["guid"] = text
                    "title" -> if (eltern == "item") e["titel"] = text
                    // Die erste nicht leere dieser Beschreibungen gewinnt.
                    "description", "content:encoded", "itunes:summary" ->
                        if (text.isNotEmpty()) e.putIfAbsent("beschreibung", text)
                    "itunes:duration" -> e["dauer"] = text
                    "pubdate", "dc:date" -> if (text.isNotEmpty()) e.putIfAbsent("datum", text)
                } else if (eltern == "channel" && text.isNotEmpty()) when (name) {
                    "title" -> kanal.putIfAbsent("titel", text)
                    "description" -> kanal.putIfAbsent("beschreibung", text)
                    "itunes:author" -> kanal.putIfAbsent("autor", text)
                    // <author> gilt als Verfasser, dc:creator und managingEditor als Redaktion
                    // (nur Ersatz, wenn kein Verfasser angegeben ist).
                    "author" -> kanal.putIfAbsent("autor", text)
                    "dc:creator" -> kanal.putIfAbsent("redaktion", text)
                    "managingeditor" -> kanal.putIfAbsent("redaktion", text)
                } else if (name == "url" && eltern == "image" &&
                    pfad.getOrNull(pfad.size - 3) == "channel"
                ) {
                    // <image><url> des Kanals – nur dieses, nicht das im Item geschachtelte.
                    kanal.putIfAbsent("bild", text)
                }
                pfad.removeLastOrNull()
                sb.setLength(0)
            }
        }

        // pruefe is passed on unchanged, and any exception from the parse leaves lies.
        SicheresXml.parse(bytes, handler, pruefe)
        // A well-formed document with no rss root ends here. After this check, the title falls
        // back to the host part of feed (the text after '://' up to the first '/'). The author
        // falls back to the name in parentheses of the editor field, so 'Redaktion (Team Nord)'
        // gives 'Team Nord'.
        if (!istRss) throw IllegalArgumentException("Das ist kein Podcast-Feed (kein RSS)")

        // Host-Daten sind misstrauischer Text: HTML wird hier, an der Quelle, entfernt.
        val podcast = Podcast(
            id = podcastId,
            titel = kanal["titel"]?.let { ohneHtml(it) }?.takeIf { it.isNotBlank() }
                ?: feed.substringAfter("://").substringBefore('/'),
            autor = (kanal["autor"]
                ?: kanal["redaktion"]?.let { r ->
                    // "redaktion@example.invalid (Vorname Nachname)" – zur Anzeige bleibt der
                    // Name in den Klammern übrig, nicht die Adresse.
                    Regex("\\(([^)]+)\\)").find(r)?.groupValues?.get(1)?.trim() ?: r
                }
                ?: "").let { ohneHtml(it) },
            feed = feed,
            bild = kanal["itunesbild"] ?: kanal["bild"] ?: "",
            beschreibung = kanal["beschreibung"]?.let { ohneHtml(it).take(1500) } ?: "",
        )
        // Sortierung: neueste zuerst. Nur wenn alle ein Datum haben – sonst bleibt die
        // Dokumentreihenfolge.
        val sortiert = if (folgen.all { it.datumMs > 0 }) folgen.sortedByDescending { it.datumMs }
            else folgen
        // distinctBy keeps the first Folge for each id. After sorting, the newest of several
        // entries that share a GUID survives; unsorted, the earliest in the document wins. An
        // empty list passes the all check and stays empty.
        return Ergebnis(podcast, sortiert.distinctBy { it.id })
    }

    /** Schließt einen gelesenen Feed-Eintrag ab. Fehlt die Audio-URL, ist es keine Folge. */
    private fun folge(e: Map<String, String>, podcastId: String): Folge? {
        // An item without an enclosure URL, or with one that doesn't start with 'http' in any
        // letter case, yields no Folge.
        val audio = e["audio"] ?: return null
        if (!audio.startsWith("http", ignoreCase = true)) return null
        // Nicht-Audio-Enclosures (pdf, jpg …) überspringen – aber nicht jeden Feed, der keinen Typ
        // schreibt: leer gilt als Audio.
        val typ = (e["typ"] ?: "").lowercase()
        val typOk = typ.isEmpty() || typ.startsWith("audio") || typ.startsWith("video") ||
            typ == "application/octet-stream"
        if (!typOk) return null

        // A blank GUID falls back to the audio URL. The id hashes podcastId, a newline and the
        // GUID, so the same GUID in two podcasts gives two different ids. Without a title, the
        // file name is used: '…/ep12.mp3?x=1' gives 'ep12.mp3'.
        val guid = e["guid"]?.takeIf { it.isNotBlank() } ?: audio
        return Folge(
            id = "f" + kennung(podcastId + "\n" + guid),
            podcastId = podcastId,
            titel = (e["titel"]?.let { ohneHtml(it) }?.takeIf { it.isNotBlank() }
                ?: audio.substringAfterLast('/').substringBefore('?')),
            audio = audio,
            datumMs = e["datum"]?.let { datumAus(it) } ?: 0,
            dauerS = e["dauer"]?.let { dauerAus(it) } ?: 0,
            bild = e["bild"] ?: "",
            beschreibung = e["beschreibung"]?.let { ohneHtml(it).take(600) } ?: "",
            groesse = e["groesse"]?.toLongOrNull()?.takeIf { it > 0 } ?: 0,
        )
    }

    /** RSS-Datum → Epochms; unparsbar → 0 ("undatiert"). */
    fun datumAus(s: String): Long {
        // Whitespace runs collapse first, so line breaks inside the date don't break the single
        // spaces that RFC822 expects. Each runCatching wraps a non-local return: a successful
        // parse leaves datumAus at once, and a parse error falls through to the next format.
        val t = s.trim().replace(Regex("\\s+"), " ")
        if (t.isEmpty()) return 0
        // ISO-8601 mit Versatz.
        runCatching { return OffsetDateTime.parse(t).toInstant().toEpochMilli() }
        // ISO-8601 ohne Zone gilt als UTC.
        runCatching {
            return LocalDateTime.parse(t).toInstant(ZoneOffset.UTC).toEpochMilli()
        }
        // RFC-822-artige Daten ("21 May 26 07:00:00 GMT", ohne Wochentag, zweistelliges Jahr):
        // die Zone vorher von Hand auf einen Versatz normalisieren.
        val norm = t
            .replace(Regex("^\\p{L}{2,10}\\.?,\\s*"), "")     // führenden "Tue," abschneiden
        // The last word is taken as the zone. Trace: 'Tue, 21 May 26 07:00 CEST' loses 'Tue, ',
        // 'CEST' becomes '+0200', and RFC822 reads '21 May 26 07:00 +0200'. Two-digit years map
        // into 1970–2069, so 26 means 2026 and 75 means 1975.
        val zone = norm.substringAfterLast(' ')
        val mitZone = when {
            // uppercase makes the lookup ignore case, so 'cest' maps like 'CEST'.
            ZONEN.containsKey(zone.uppercase()) ->
                norm.substringBeforeLast(' ') + " " + ZONEN.getValue(zone.uppercase())
            zone.matches(Regex("[+-]\\d{2}:\\d{2}")) ->
                norm.substringBeforeLast(' ') + " " + zone.replace(":", "")   // "+01:00" → "+0100"
            zone.matches(Regex("[+-]\\d{4}")) -> norm           // schon "+0100" – unverändert lassen
            else -> "$norm +0000"       // keine erkennbare Zone: UTC anhängen
        }
        // A zone word missing from ZONEN, such as 'JST', gets '+0000' appended after it and fails
        // here, so the result is 0.
        return runCatching { OffsetDateTime.parse(mitZone, RFC822).toInstant().toEpochMilli() }
            .getOrDefault(0)
    }

    /** Dauer über [ListenImport.dauerAus]; 0 ⇔ nicht parsbar. */
    fun dauerAus(s: String): Int = ListenImport.dauerAus(s) ?: 0

    /** HTML → lesbarer Klartext: Tags raus, Entitäten dekodieren, Zeilen erhalten,
     *  Schrott-Whitespace zusammenziehen. Kappe gegen schiere Größen. */
    fun ohneHtml(s: String): String {
        // Blockgrenzen zu Zeilenumbrüchen, dann die verbleibenden Tags weg: Texte mit Wechsel von
        // Fettschrift zu normal kommen gern so geschichtet ("<p><strong>Fußnote 1</strong>. …").
        var t = TAG.replace(ZEILENENDE.replace(s.take(30_000), "\n"), " ")
        // Input was cut to 30,000 characters, and tags were removed before this step, so
        // '&lt;b&gt;' ends up as a literal '<b>' in the text. Both '&#x00e4;' and '&#228;' give
        // 'ä'. Decimal forms containing hex letters, invalid code points and unknown names stay as
        // written.
        t = Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);").replace(t) { m ->
            val n = m.groupValues[1]
            // The exact name is looked up first, so '&Auml;' keeps its case; the lowercase lookup
            // lets '&AMP;' still give '&'.
            when {
                n.startsWith("#x", ignoreCase = true) ->
                    n.drop(2).toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }
                        ?.let { String(Character.toChars(it)) } ?: m.value
                n.startsWith("#") ->
                    n.drop(1).toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }
                        ?.let { String(Character.toChars(it)) } ?: m.value
                else -> ENTITIES[n] ?: ENTITIES[n.lowercase()] ?: m.value  // unbekannt → stehen lassen
            }
        }
        // Each line is trimmed, its whitespace is collapsed, a space before punctuation left by a
        // removed tag is dropped, and empty lines are removed. Trace: '<p><strong>A</strong>.
        // B</p>' becomes '  A . B' plus a newline, and finally 'A. B'.
        return t.lines()
            .map { it.trim().replace(Regex("\\s+"), " ").replace(Regex(" ([.,;:!?)])"), "$1") }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    /** iTunes-Such-JSON → Podcasts (Reihenfolge = Ergebnisordnung). Nur Treffer mit Feed-URL. */
    @Throws(JSONException::class)
    fun liesSuche(json: String): List<Podcast> {
        // If 'results' is missing or not an array, the result is an empty list; only text that
        // isn't a JSON object throws.
        val results = JSONObject(json).optJSONArray("results") ?: return emptyList()
        return (0 until results.length()).mapNotNull { i ->
            val obj = results.optJSONObject(i) ?: return@mapNotNull null
            val feedUrl = obj.optString("feedUrl").trim()
            // optString returns an empty string for a missing key, so hits without feedUrl fail
            // this case-sensitive 'http' check.
            if (!feedUrl.startsWith("http")) return@mapNotNull null
            // The title falls back to trackName and the artwork falls back to the smaller size.
            // Untitled hits are filtered out, and duplicates keep the first hit, so the search
            // order is kept.
            Podcast(
                id = podcastKennung(feedUrl),
                titel = obj.optString("collectionName").ifBlank { obj.optString("trackName") }.trim(),
                autor = obj.optString("artistName").trim(),
                feed = feedUrl,
                bild = obj.optString("artworkUrl600").ifBlank { obj.optString("artworkUrl100") }.trim(),
            )
        }.filter { it.titel.isNotEmpty() }.distinctBy { it.id }
    }

    /**
     * fyyd-Such-JSON → Podcasts. Nur Treffer mit Feed-URL und ohne abweichenden `status`.
     *
     * Der Bildlink wird nur als https akzeptiert, sonst bleibt er leer.
     */
    @Throws(JSONException::class)
    fun liesFyyd(json: String): List<Podcast> {
        val daten = JSONObject(json).optJSONArray("data") ?: return emptyList()
        return (0 until daten.length()).mapNotNull { i ->
            val obj = daten.optJSONObject(i) ?: return@mapNotNull null
            val xmlUrl = obj.optString("xmlURL").trim()
            // A status is read only when present. optInt falls back to 200 for values that aren't
            // numbers, so only a readable number other than 200 drops the hit.
            if (!xmlUrl.startsWith("http")) return@mapNotNull null
            // `status` fehlt bei manchen Treffern, 200 ist dann gemeint.
            if (obj.has("status") && obj.optInt("status", 200) != 200) return@mapNotNull null
            Podcast(
                id = podcastKennung(xmlUrl),
                titel = obj.optString("title").trim(),
                autor = obj.optString("author").trim(),
                feed = xmlUrl,
                bild = obj.optString("imgURL").ifBlank { obj.optString("thumbImageURL") }.trim()
                    .let { if (it.startsWith("https://")) it else "" },
                beschreibung = ohneHtml(obj.optString("description")).take(600),
            )
        }.filter { it.titel.isNotEmpty() }.distinctBy { it.id }
    }
}
