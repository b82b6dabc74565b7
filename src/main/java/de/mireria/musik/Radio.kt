/*
 * Radio is a process-wide singleton (see von) that serves radio stations. It reads a bundled
 * tab-separated station list, keeps favourites in a StateFlow mirrored to SharedPreferences, and
 * keeps a list of recently played and found stations. Lookups check favourites, then the bundled
 * list, then the recent list. Searches fetch JSON from the radio-browser.info servers in turn and
 * merge the hits into the recent list. Changes run under the instance lock, and both stored lists
 * use the line format that schreibSender writes and liesSender reads.
 */
package de.mireria.musik

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/** Liefert Sender, Suche und Erinnerung. */
class Radio private constructor(private val context: Context) {

    /**
     * Holds two string entries, under keys F and G, each in the schreibSender format.
     */
    private val ablage = context.getSharedPreferences("radio", Context.MODE_PRIVATE)

    /**
     * Read on first access; any failure opening or parsing the resource gives an empty list
     * instead of an exception.
     */
    val liste: List<Sender> by lazy {
        runCatching {
            context.resources.openRawResource(R.raw.dab_sender).bufferedReader().use {
                liesListe(it.readText())
            }
        }.getOrDefault(emptyList())
    }

    val gruppen: List<String> by lazy {
        // Group names keep their first-seen order and are made unique; ordneGruppen then puts them
        // in their final order.
        ordneGruppen(liste.map(Sender::gruppe).distinct())
    }

    /**
     * Runs at construction, so liste loads here. A stored favourite whose id matches a bundled
     * station is replaced by that entry, so changed names or URLs in the resource take effect.
     * Stored favourites with no match stay as they were saved.
     */
    private val _favoriten = MutableStateFlow(
        liesSender(ablage.getString(F, null).orEmpty()).map { f ->
            liste.firstOrNull { it.id == f.id } ?: f   // Eintrag aus der Liste bevorzugen
        }
    )
    val favoriten: StateFlow<List<Sender>> = _favoriten.asStateFlow()

    /** Zuletzt gespielte und gefundene Sender – speist die Gruppe „Suche“. */
    @Volatile private var gehoert: List<Sender> = liesSender(ablage.getString(G, null).orEmpty())

    /**
     * The first id match wins, in the order favourites, bundled list, recent list; returns null if
     * no list has the id.
     */
    fun sender(id: String): Sender? =
        _favoriten.value.firstOrNull { it.id == id }
            ?: liste.firstOrNull { it.id == id }
            ?: gehoert.firstOrNull { it.id == id }

    /**
     * "favoriten" and "Suche" are checked before the bundled groups, so a bundled group with
     * either name cannot be reached here.
     */
    fun inGruppe(gruppe: String): List<Sender> = when (gruppe) {
        "favoriten" -> _favoriten.value
        "Suche" -> gehoert.filter { it.gruppe == "Suche" }
        else -> liste.filter { it.gruppe == gruppe }
    }

    fun istFavorit(id: String) = _favoriten.value.any { it.id == id }

    @Synchronized
    fun favoritUmschalten(s: Sender) {
        // If the id is present, every entry with that id is removed; otherwise s is appended at
        // the end.
        val alt = _favoriten.value
        speichereFavoriten(
            if (alt.any { it.id == s.id }) alt.filter { it.id != s.id } else alt + s
        )
    }

    /** Verschiebt einen Favoriten innerhalb der Liste. */
    @Synchronized
    fun verschiebeFavorit(von: Int, nach: Int) {
        val l = _favoriten.value.toMutableList()
        // If either index is out of range, nothing changes and nothing is saved.
        if (von !in l.indices || nach !in l.indices) return
        // Works on the shortened list: [A,B,C] with von 0 and nach 2 becomes [B,C] and then
        // [B,C,A].
        l.add(nach, l.removeAt(von))
        speichereFavoriten(l)
    }

    /** Fügt Sender zu den Favoriten hinzu; bereits vorhandene werden übersprungen. Liefert die Zahl der neuen. */
    @Synchronized
    fun favoritenDazu(neu: List<Sender>): Int {
        val alt = _favoriten.value
        // Duplicates within the input are removed by lowercase URL. Then any entry whose id or URL
        // (ignoring case) is already a favourite is dropped. Example: favourites hold URL "a" and
        // the input has "A", "b", "B"; only "b" is added and the call returns 1.
        val hinzu = neu
            .distinctBy { it.url.lowercase() }
            .filter { f -> alt.none { it.id == f.id || it.url.equals(f.url, true) } }
        if (hinzu.isNotEmpty()) speichereFavoriten(alt + hinzu)
        return hinzu.size
    }

    /** Macht aus einer Stream-Adresse einen Sender. */
    fun ausAdresse(url: String, name: String?): Sender {
        // A case-insensitive URL match returns the bundled station unchanged and ignores name.
        liste.firstOrNull { it.url.equals(url, true) }?.let { return it }
        // The hash comes from the lowercased URL, so the same address in different case gets the
        // same id.
        val id = RadioKennung.IMPORT + Integer.toHexString(url.lowercase().hashCode())
        val wirt = url.substringAfter("://").substringBefore('/').removePrefix("www.")
        return Sender(id, name?.takeIf(String::isNotBlank) ?: wirt, url, "Suche")
    }

    private fun speichereFavoriten(neu: List<Sender>) {
        // The flow is set first, so collectors see the change at once; apply() then writes to disk
        // in the background.
        _favoriten.value = neu
        ablage.edit().putString(F, schreibSender(neu)).apply()
    }

    @Synchronized
    fun gespielt(s: Sender) {
        // Moves s to the front, drops older copies with the same id, and keeps at most HOERT
        // entries.
        gehoert = (listOf(s) + gehoert.filter { it.id != s.id }).take(HOERT)
        ablage.edit().putString(G, schreibSender(gehoert)).apply()
    }

    /** Fragt das Sender-Verzeichnis radio-browser.info. */
    fun suche(anfrage: String): List<Sender> {
        val q = URLEncoder.encode(anfrage.trim(), "UTF-8")
        // Asks for up to 60 working stations, sorted by click count with the highest first.
        val roh = hole("/json/stations/search?name=$q&hidebroken=true&order=clickcount&reverse=true&limit=60")
        val treffer = liesSuche(roh)
        synchronized(this) {
            // Hits go first, and older entries with the same id are dropped; the list is capped at
            // 90 and kept in memory only.
            gehoert = (treffer + gehoert.filter { g -> treffer.none { it.id == g.id } }).take(90)
        }
        return treffer
    }

    private fun hole(pfad: String): String {
        // Servers are tried in order, and the first 2xx body is returned. Any exception, including
        // a non-2xx code, moves on to the next server. When every server fails, the last exception
        // is rethrown.
        var letzter: Exception? = null
        for (server in SERVER) {
            try {
                val verb = (URL("https://$server$pfad").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("User-Agent", benutzer())
                    setRequestProperty("Accept", "application/json")
                }
                // The finally block disconnects whether reading succeeds or throws.
                return try {
                    if (verb.responseCode !in 200..299) throw IOException("HTTP ${verb.responseCode}")
                    verb.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    verb.disconnect()
                }
            } catch (e: Exception) {
                letzter = e      // nächsten Server versuchen
            }
        }
        throw letzter ?: IOException("Kein Server erreichbar")
    }

    private fun benutzer(): String {
        // If the lookup fails or versionName is null, "0" is used.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "0"
        return "LogeMusic/$version"
    }

    /** Baut den abspielbaren Eintrag für einen Sender. */
    fun eintrag(s: Sender, gruppe: String, unterzeile: String? = null): MediaItem =
        MediaItem.Builder()
            .setMediaId(RadioKennung.sender(gruppe, s.id))
            .setUri(s.url)
            .setCustomCacheKey(RadioKennung.sender(gruppe, s.id))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(s.name)
                    .setSubtitle(unterzeile ?: beschreibeGruppe(s.gruppe))
                    .setArtist(s.name)
                    .setStation(s.name)
                    .setArtworkUri(s.logo.takeIf { it.startsWith("https://") }?.let(Uri::parse))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .build()
            )
            .build()

    companion object {
        val NAME = "DAB+"

        private const val F = "favoriten"
        private const val G = "gehoert"
        // Upper limit for the list kept by gespielt.
        private const val HOERT = 30
        private const val RB = "rb:"

        /** Server des Sender-Verzeichnisses, der Reihe nach versucht. */
        private val SERVER = listOf("all.api.radio-browser.info", "de1.api.radio-browser.info")

        /** Untertitel für eine Gruppe. */
        fun beschreibeGruppe(gruppe: String) = when (gruppe) {
            "favoriten" -> "$NAME · Favoriten"
            "Suche" -> "Internetradio"
            else -> NAME + " · " + gruppe
        }

        /** „Bundesweit“ voran, der Rest natürlich sortiert. */
        fun ordneGruppen(gruppen: List<String>): List<String> = gruppen.sortedWith(
            compareBy<String> { if (it == "Bundesweit") 0 else 1 }
                .thenComparator { a, b -> Natuerlich.compare(Natuerlich.schluessel(a), Natuerlich.schluessel(b)) }
        )

        // Each row is group, name, URL, then an optional codec and logo, separated by tabs. Blank
        // lines and lines starting with '#' are skipped. A row needs a non-blank name and a URL
        // starting with "http". The id comes from kurzname(name), and for duplicate ids the first
        // row wins.
        fun liesListe(text: String): List<Sender> =
            text.lineSequence()
                .map { it.trimEnd('\r') }
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .mapNotNull { zeile ->
                    val f = zeile.split('\t')
                    if (f.size < 3 || f[1].isBlank() || !f[2].startsWith("http")) return@mapNotNull null
                    Sender(kurzname(f[1]), f[1].trim(), f[2].trim(), f[0].trim(), f.getOrNull(3)?.trim().orEmpty(), f.getOrNull(4)?.trim().orEmpty())
                }
                .distinctBy(Sender::id)
                .toList()

        // Example: "Radio Süd 1" becomes "radio sued 1", then "radio-sued-1". Every run of other
        // characters becomes one hyphen, and hyphens at either end are trimmed.
        fun kurzname(name: String): String = name.lowercase()
            .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-')

        // Writes one line per station with six tab-separated fields. Tabs and newlines inside
        // values become spaces, so liesSender can split lines and fields without error.
        fun schreibSender(liste: List<Sender>): String =
            liste.joinToString("\n") { s ->
                listOf(s.id, s.name, s.url, s.gruppe, s.codec, s.logo)
                    .joinToString("\t") { it.replace('\t', ' ').replace('\n', ' ') }
            }

        fun liesSender(text: String): List<Sender> =
            text.lineSequence().mapNotNull { zeile ->
                val f = zeile.split('\t')
                // Needs at least four fields, a non-empty id and a URL starting with "http"; codec
                // and logo default to empty. An empty stored text yields an empty list.
                if (f.size < 4 || f[0].isEmpty() || !f[2].startsWith("http")) null
                else Sender(f[0], f[1], f[2], f[3], f.getOrNull(4).orEmpty(), f.getOrNull(5).orEmpty())
            }.toList()

        fun liesSuche(json: String): List<Sender> {
            // Invalid JSON throws here, and the exception reaches the caller of suche.
            val a = JSONArray(json)
            return (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // Uses url_resolved when it is not blank, otherwise url.
                val url = o.optString("url_resolved").ifBlank { o.optString("url") }.trim()
                val name = o.optString("name").trim()
                val uuid = o.optString("stationuuid")
                if (url.isEmpty() || name.isEmpty() || uuid.isEmpty() || !url.startsWith("http")) return@mapNotNull null
                val land = o.optString("countrycode")
                val bitrate = o.optInt("bitrate", 0)
                // kurzname ids contain only a-z, 0-9 and '-', so the colon in the RB prefix keeps
                // these ids apart from bundled ones.
                val zeile = "$RB$uuid"
                // Example: codec "MP3", bitrate 128 and country "DE" give "MP3 · 128 kbit/s · DE".
                // A zero bitrate and blank parts are left out.
                val technik = listOf(o.optString("codec"), if (bitrate > 0) "$bitrate kbit/s" else "", land)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                // The favicon is kept only when it starts with https. Names that repeat, ignoring
                // case, keep the first hit, which is the one with the most clicks.
                Sender(zeile, name, url, "Suche", technik, o.optString("favicon").takeIf { it.startsWith("https://") }.orEmpty())
            }.distinctBy { it.name.lowercase() }
        }

        @Volatile
        private var einzige: Radio? = null

        fun von(context: Context): Radio =
            einzige ?: synchronized(this) {
                einzige ?: Radio(context.applicationContext).also { einzige = it }
            }
    }
}
