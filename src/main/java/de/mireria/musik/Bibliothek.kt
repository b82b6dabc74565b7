/*
 * Reads the device's music entries from the MediaStore into Stueck records and caches them in one
 * Abzug, along with lookup tables and grouped lists. Lookups, path matching and search are all
 * answered from that cache. Every public query goes through abzug(), which builds the snapshot
 * lazily while holding sperre. aktualisiere() drops the snapshot and raises stand, so collectors
 * query again. A ContentObserver on the media and playlist tables schedules a delayed
 * aktualisiere() on the main thread. Without read permission, callers get an empty result that is
 * not cached. von() hands out the single instance.
 */
package de.mireria.musik

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore.Audio
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Lesender Zugriff auf die Audiodateien des Geräts.
 *
 * Das gelesene Ergebnis wird als Abzug zwischengespeichert. [aktualisiere]
 * verwirft ihn und zählt [stand] hoch; Änderungen am MediaStore lösen das
 * über einen [ContentObserver] verzögert aus. */
class Bibliothek private constructor(private val context: Context) {

    /**
     * Serializes building the snapshot, so callers arriving at the same time on an empty cache
     * trigger only one lies() query.
     */
    private val sperre = Any()
    /** Schützt [generation] und [abzug] beim Verwerfen. */
    private val stempel = Any()
    /**
     * Both fields are volatile, so the lock-free fast path in abzug() sees a snapshot stored or
     * cleared by another thread.
     */
    @Volatile private var generation = 0
    @Volatile private var abzug: Abzug? = null

    /** Zählt bei jedem [aktualisiere] hoch, damit Beobachter neu lesen. */
    private val _stand = MutableStateFlow(0)
    val stand: StateFlow<Int> = _stand.asStateFlow()

    private val haupt = Handler(Looper.getMainLooper())
    private val neuLesen = Runnable { aktualisiere() }

    private val beobachter = object : ContentObserver(haupt) {
        override fun onChange(selbst: Boolean) {
            // Mehrere Änderungen kurz nacheinander lösen nur ein Neulesen aus.
            haupt.removeCallbacks(neuLesen)
            // Each change cancels the pending reread and posts it again. A burst of changes
            // therefore yields one aktualisiere(), two seconds after the last change, on the main
            // thread.
            haupt.postDelayed(neuLesen, 2_000)
        }
    }

    init {
        // The true flag also reports changes to URIs below each table's URI.
        context.contentResolver.registerContentObserver(Audio.Media.EXTERNAL_CONTENT_URI, true, beobachter)
        context.contentResolver.registerContentObserver(Audio.Playlists.EXTERNAL_CONTENT_URI, true, beobachter)
    }

    fun darfLesen(): Boolean = Companion.darfLesen(context)

    private fun abzug(): Abzug {
        // Fast path without locking: once a snapshot is stored, every query returns it until
        // aktualisiere() clears it.
        abzug?.let { return it }
        // Ohne Freigabe wird nichts zwischengespeichert, damit nach der
        // Freigabe neu gelesen wird.
        if (!darfLesen()) return Abzug(emptyList())
        return synchronized(sperre) {
            abzug ?: run {
                // Example: generation is 4 when the read starts. If aktualisiere() runs during
                // lies() and raises it to 5, the comparison fails, and this caller gets the fresh
                // result while the cache stays empty.
                val generationBeimLesen = generation
                val gelesen = Abzug(lies())
                // Ein Abzug aus einer älteren Generation wird nicht gespeichert.
                synchronized(stempel) {
                    if (generationBeimLesen == generation) abzug = gelesen
                }
                gelesen
            }
        }
    }

    /** Verwirft den Abzug und meldet einen neuen Stand. */
    fun aktualisiere() {
        synchronized(stempel) {
            // Incremented under the same lock that guards the store in abzug(), so a read that
            // began before this call can never be cached after it.
            generation++
            abzug = null
        }
        // update applies the increment atomically, so two concurrent calls raise stand by two.
        _stand.update { wert -> wert + 1 }
    }


    fun alle(): List<Stueck> = abzug().alle

    /** Das Stück mit dieser MediaStore-ID, oder `null`. */
    fun stueck(id: Long): Stueck? = abzug().nachId[id]

    fun alben(): List<Gruppe> = abzug().alben

    fun interpreten(): List<Gruppe> = abzug().interpreten

    fun ordner(): List<Gruppe> = abzug().ordner


    /** Das Stück mit genau diesem Pfad, oder `null`. */
    fun genau(pfad: String): Stueck? = abzug().nachPfad[Pfade.schluessel(pfad)]

    /** Das Stück zu einem Pfad: erst exakt, sonst über den Dateinamen.
     * Gewinnt kein Kandidat eindeutig, ist das Ergebnis `null`. */
    fun zuPfad(pfad: String): Stueck? {
        val daten = abzug()
        val schluessel = Pfade.schluessel(pfad)
        daten.nachPfad[schluessel]?.let { return it }
        val dateiname = schluessel.substringAfterLast('/')
        val kandidaten = daten.nachDateiname[dateiname] ?: return null
        // Der Kandidat mit dem längsten gemeinsamen Pfadende gewinnt. Unter
        // /storage/ muss mehr als nur der Dateiname übereinstimmen.
        val bewertet = kandidaten.map { it to Pfade.gemeinsamesEnde(Pfade.schluessel(it.pfad), schluessel) }
        // Example: scores [3, 1] give one winner with 3. Scores [2, 2] give two winners and thus
        // null.
        val zaehl = bewertet.maxOf { it.second }
        val sieger = bewertet.filter { it.second == zaehl }
        return when {
            sieger.size != 1 -> null
            // Under /storage/, a unique winner with a score of 0 or 1 is still rejected.
            schluessel.startsWith("/storage/") && zaehl < 2 -> null
            else -> sieger[0].first
        }
    }

    fun suche(anfrage: String): List<Stueck> {
        // Example: "Live-2 demo" becomes ["live", "2", "demo"]. A piece matches only if every word
        // occurs somewhere in its combined title, artist, album and ordner text.
        val woerter = anfrage.lowercase().split(' ', '-', '_').filter { it.isNotBlank() }
        if (woerter.isEmpty()) return emptyList()
        return alle().filter { s ->
            val suchtext = "${s.titel} ${s.kuenstler} ${s.album} ${s.ordner}".lowercase()
            woerter.all { it in suchtext }
        }
    }

    private fun lies(): List<Stueck> {
        val spalten = arrayOf(
            Audio.Media._ID, Audio.Media.TITLE, Audio.Media.ARTIST, Audio.Media.ALBUM,
            Audio.Media.ALBUM_ID, Audio.Media.DURATION, Audio.Media.TRACK,
            Audio.Media.DATA, Audio.Media.DISPLAY_NAME,
        )
        // COLLATE NOCASE sorts titles case-insensitively, and this is the order of alle().
        val sortierung = "${Audio.Media.TITLE} COLLATE NOCASE ASC"
        val ergebnis = mutableListOf<Stueck>()
        // Nur Musik, keine Klingeltöne oder Benachrichtigungstöne.
        context.contentResolver.query(
            Audio.Media.EXTERNAL_CONTENT_URI, spalten,
            "${Audio.Media.IS_MUSIC} != 0", null, sortierung,
        )?.use { c ->
            val id = c.getColumnIndexOrThrow(Audio.Media._ID)
            val titel = c.getColumnIndexOrThrow(Audio.Media.TITLE)
            val kuenstler = c.getColumnIndexOrThrow(Audio.Media.ARTIST)
            val album = c.getColumnIndexOrThrow(Audio.Media.ALBUM)
            val albumId = c.getColumnIndexOrThrow(Audio.Media.ALBUM_ID)
            val dauer = c.getColumnIndexOrThrow(Audio.Media.DURATION)
            val spur = c.getColumnIndexOrThrow(Audio.Media.TRACK)
            val pfad = c.getColumnIndexOrThrow(Audio.Media.DATA)
            val dateiname = c.getColumnIndexOrThrow(Audio.Media.DISPLAY_NAME)
            while (c.moveToNext()) {
                // A missing path becomes the empty string, so pfad and the file-name lookup never
                // hold null.
                val weg = c.getString(pfad) ?: ""
                // Negative values are clamped to 0. Example: 2005 gives spur 5 and cd 2, and 7
                // gives spur 7 and cd 0.
                val kodiert = c.getInt(spur).coerceAtLeast(0)
                ergebnis += Stueck(
                    id = c.getLong(id),
                    titel = c.getString(titel)?.ifBlank { null } ?: "Ohne Titel",
                    kuenstler = c.getString(kuenstler).schoen(),
                    album = c.getString(album).schoen(),
                    albumId = c.getLong(albumId),
                    dauerMs = c.getLong(dauer),
                    // Im Tag sind Nummer und CD zusammengequetscht.
                    spur = kodiert % 1000,
                    cd = kodiert / 1000,
                    pfad = weg,
                    // Anzeigename, sonst der letzte Teil des Pfads.
                    dateiname = c.getString(dateiname)?.ifBlank { null } ?: weg.substringAfterLast('/'),
                )
            }
        }
        return ergebnis
    }

    /** Leert die Platzhalter „<unknown>“ und „unknown“ (ohne Groß-/Kleinschreibung). */
    private fun String?.schoen(): String {
        val wert = this ?: ""
        return if (wert != "<unknown>" && !wert.equals("unknown", ignoreCase = true)) wert else ""
    }

    companion object {
        /** Ob die Leseberechtigung für Audiodateien erteilt ist. */
        fun darfLesen(context: Context): Boolean {
            val recht =
                if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
                else Manifest.permission.READ_EXTERNAL_STORAGE
            return ContextCompat.checkSelfPermission(context, recht) == PackageManager.PERMISSION_GRANTED
        }

        @Volatile
        private var einzige: Bibliothek? = null

        fun von(context: Context): Bibliothek =
            einzige ?: synchronized(this) {
                // Keeps the application context rather than the caller's, since the single
                // instance and its registered observer outlive any one Activity.
                einzige ?: Bibliothek(context.applicationContext).also { einzige = it }
            }
    }
}
