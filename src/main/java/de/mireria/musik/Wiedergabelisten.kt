/*
 * Manages two kinds of playlists: the app's own M3U8 files in a private folder, and M3U/M3U8 files
 * elsewhere on the phone that the MediaStore finds. Reads go through two in-memory snapshots. The
 * own-list snapshot is dropped on every write. The phone snapshot is tied to the library's version
 * counter. Every change to an own list goes through aendere or speichere under the instance lock,
 * and each one bumps stand so observers reload. Entries the Abgleich could not match are kept with
 * their position and can later be slotted back in by holeNach.
 */
package de.mireria.musik

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Verwaltet die Wiedergabelisten.
 *
 * Es gibt genau zwei Sorten Listen:
 *  - **Eigene Listen** liegen in der App unter `filesDir/listen/` als .m3u8. Lesen, Schreiben
 *    und Löschen läuft ohne Speicherberechtigung.
 *  - **Vom Telefon**: alle .m3u/.m3u8 außerhalb dieser App. Sie werden nur angezeigt,
 *    niemals verändert oder gelöscht.
 *
 * Der Schlüssel trägt die Sorte (`eigen:` oder `m3u:`).
 */
class Wiedergabelisten private constructor(
    private val context: Context,
    private val bibliothek: Bibliothek,
) {
    /**
     * Only own lists live here; a list's file name is its key without the "eigen:" prefix plus
     * ".m3u8".
     */
    private val ordner = File(context.filesDir, "listen")

    private val _stand = MutableStateFlow(0)

    /** Zählt jede Änderung an den eigenen Listen. */
    val stand: StateFlow<Int> = _stand.asStateFlow()

    /**
     * Cached result of lesEigene. null means it must be reread; speichere and loeschen set it to
     * null.
     */
    @Volatile private var eigeneAbzug: List<Wiedergabeliste>? = null

    /**
     * Cached phone lists paired with the bibliothek.stand value they were read at; they are reused
     * only while that value is unchanged.
     */
    @Volatile private var m3uAbzug: Pair<Int, List<Wiedergabeliste>>? = null

    /** Alle Listen, eigene zuerst — beide alphabetisch. */
    fun alle(): List<Wiedergabeliste> = eigene() + vomTelefon()

    /** Nur die eigenen Listen — der Teil, in den Schreiben erlaubt ist. */
    fun eigene(): List<Wiedergabeliste> {
        // Aus den Dateien gelesen, aus dem Speicher bedient. Speichern und Löschen werfen
        // diesen Abzug weg.
        return eigeneAbzug ?: synchronized(this) {
            // Checked again inside the lock so two threads arriving together read the folder only
            // once.
            eigeneAbzug ?: lesEigene().also { eigeneAbzug = it }
        }
    }

    /** Die Liste, die [schluessel] meint — oder `null`, wenn es sie nicht mehr gibt. */
    fun zu(schluessel: String): Wiedergabeliste? = when {
        // Own keys are looked up only in the own snapshot and phone keys only among phone lists,
        // so a key never matches the wrong kind.
        schluessel.startsWith(EIGEN) -> eigene().firstOrNull { it.schluessel == schluessel }
        schluessel.startsWith(M3U) -> vomTelefon().firstOrNull { it.schluessel == schluessel }
        else -> null
    }

    /** Die Stücke einer Liste, in Listenreihenfolge, nur wo die Bibliothek sie kennt. */
    fun stuecke(liste: Wiedergabeliste): List<Stueck> = liste.pfade.mapNotNull(bibliothek::zuPfad)

    /** Stücke mit ihrer Stelle in der Liste; unbekannte Pfade fallen weg, die Stellen bleiben. */
    fun eintraege(liste: Wiedergabeliste): List<Pair<Int, Stueck>> =
        liste.pfade.mapIndexedNotNull { i, pfad -> bibliothek.zuPfad(pfad)?.let { i to it } }

    /**
     * Legt eine neue, eigene Liste an und speichert sie sofort. Der Rückgabewert ist die
     * angelegte Liste.
     */
    fun anlegen(
        name: String,
        stuecke: List<Stueck> = emptyList(),
    ): Wiedergabeliste {
        // A random UUID gives a fresh key, so a new list never overwrites an existing file even
        // when names repeat.
        val liste =
            Wiedergabeliste(
                schluessel = EIGEN + UUID.randomUUID(),
                name = name.trim().ifBlank { "Neue Liste" },
                pfade = stuecke.map(Stueck::pfad),
            )
        speichere(liste)
        return liste
    }

    /**
     * Schreibt eine fremde M3U als neue, eigene Liste. Streams werden übergangen; was
     * [abgleich] nicht findet, wird mit seiner Stelle als fehlend vermerkt.
     */
    @Synchronized
    fun importiere(
        name: String,
        eintraege: List<ImportEintrag>,
        abgleich: Abgleich,
    ): Wiedergabeliste {
        val pfade = mutableListOf<String>()
        val fehlend = mutableListOf<Fehlt>()
        // Streams are dropped before counting, so i is the position among non-stream entries,
        // which is the numbering holeNach later expects in Fehlt.stelle.
        eintraege.filterNot { it.istStream }.forEachIndexed { i, eintrag ->
            val stueck = abgleich.finde(eintrag)
            // Example: entries A found, B missing, C found give pfade [A, C] and fehlend [Fehlt(1,
            // B)].
            if (stueck != null) pfade += stueck.pfad else fehlend += Fehlt(i, eintrag)
        }
        val liste =
            Wiedergabeliste(
                schluessel = EIGEN + UUID.randomUUID(),
                name = freierName(name.trim().ifBlank { "Import" }),
                pfade = pfade,
                fehlend = fehlend,
            )
        speichere(liste)
        return liste
    }

    /**
     * Ist der Name unter den eigenen Listen schon vergeben (ohne Rücksicht auf Groß- und
     * Kleinschreibung), wird " (2)", " (3)" … angehängt.
     */
    private fun freierName(name: String): String {
        // Names are compared in lower case, so "rock" and "Rock" count as the same name.
        val vergeben = eigene().map { it.name.lowercase() }.toSet()
        if (name.lowercase() !in vergeben) return name
        // Example: if "Rock" and "Rock (2)" are taken, the sequence tries " (2)" and then " (3)"
        // and returns "Rock (3)".
        return generateSequence(2) { it + 1 }
            .map { "$name ($it)" }
            .first { it.lowercase() !in vergeben }
    }

    /** Verwirft die Vermerke fehlender Einträge. */
    fun vergessen(schluessel: String) = aendere(schluessel) { it.copy(fehlend = emptyList()) }

    /**
     * Sucht die fehlenden Einträge erneut: gefundene rücken an ihre Stelle, was weiter fehlt,
     * bleibt vermerkt. Liefert, wie viele zurückkehrten.
     */
    fun nachholen(
        schluessel: String,
        abgleich: Abgleich,
    ): Int {
        // Stays 0 when the key is not an own list, because aendere then never calls the lambda.
        var gefunden = 0
        aendere(schluessel) { alt ->
            val (pfade, fehlend) = holeNach(alt.pfade, alt.fehlend) { abgleich.finde(it)?.pfad }
            // The number found is the drop in missing entries. If nothing was found, the copy
            // equals the old list and aendere skips the write.
            gefunden = (alt.fehlend.size - fehlend.size)
            alt.copy(pfade = pfade, fehlend = fehlend)
        }
        return gefunden
    }

    /** Hängt Stücke hinten an. */
    fun hinzufuegen(
        schluessel: String,
        stuecke: List<Stueck>,
    ) = aendere(schluessel) { alt -> alt.copy(pfade = alt.pfade + stuecke.map(Stueck::pfad)) }

    /** Nimmt den Eintrag an Stelle [stelle] raus. Ein gleiches Stück weiter hinten bleibt — wer alle
     * Kopien loswerden will, tippt mehrmals. */
    fun entfernen(
        schluessel: String,
        stelle: Int,
    ) = aendere(schluessel) { alt ->
        if (stelle !in alt.pfade.indices) alt
        else alt.copy(pfade = alt.pfade.toMutableList().also { it.removeAt(stelle) })
    }

    /** Verschiebt den Eintrag von [von] nach [nach]. */
    fun verschieben(
        schluessel: String,
        von: Int,
        nach: Int,
    ) = aendere(schluessel) { alt ->
        if (von !in alt.pfade.indices || nach !in alt.pfade.indices) alt
        else
            alt.copy(
                pfade = alt.pfade.toMutableList().also { pfade -> pfade.add(nach, pfade.removeAt(von)) }
            )
    }

    /** Ein leerer Name lässt den alten stehen. */
    fun umbenennen(
        schluessel: String,
        name: String,
    ) = aendere(schluessel) { alt -> alt.copy(name = name.trim().ifBlank { alt.name }) }

    /**
     * Löscht eigene Liste + Datei — die einzige Datei, die `Wiedergabelisten` jemals löscht. Bei
     * einem m3u:-Schlüssel (Sorte vom Telefon) tut es gar nichts: eine fremde Datei fasst diese
     * App nicht an.
     */
    @Synchronized
    fun loeschen(schluessel: String) {
        // Phone-list keys start with "m3u:" and fall out here, so only files in the app folder are
        // ever deleted.
        if (!schluessel.startsWith(EIGEN)) return
        datei(schluessel).delete()
        // The snapshot and counter are updated even if delete failed, so a file that is still
        // there is read again on the next eigene call.
        eigeneAbzug = null
        _stand.update { it + 1 }
    }

    /**
     * Ändert die eigene Liste `schluessel` und schreibt das Ergebnis. Wird sie nicht gefunden
     * oder ist sie keine eigene, geschieht nichts; bleibt sie ungeändert, bleibt auch die Datei
     * unberührt.
     */
    @Synchronized
    private fun aendere(
        schluessel: String,
        aenderung: (Wiedergabeliste) -> Wiedergabeliste,
    ) {
        // Goes through zu, so it sees the current snapshot. Since the method holds the lock, no
        // other edit can run between reading and saving.
        val alt = zu(schluessel)?.takeIf { it.eigen } ?: return
        val neu = aenderung(alt)
        // Relies on Wiedergabeliste equality, so unchanged lists such as an out-of-range entfernen
        // cause no write and no stand bump.
        if (neu != alt) speichere(neu) // ungeändert: keine nutzlose Neuschreibung
    }

    @Synchronized
    private fun speichere(liste: Wiedergabeliste) {
        ordner.mkdirs()
        // Erst schreiben, dann umbenennen: ein Absturz zwischendrin darf keine halbe Datei
        // zurücklassen.
        val ziel = datei(liste.schluessel)
        // The temporary name ends in ".neu", not ".m3u8", so lesEigene never picks up a
        // half-written file.
        val zwischen = File(ordner, "${ziel.name}.neu")
        zwischen.writeText(M3u.schreib(liste.name, liste.pfade, liste.fehlend))
        // If renaming onto an existing target fails, the target is deleted and the rename retried.
        if (!zwischen.renameTo(ziel)) {
            ziel.delete()
            zwischen.renameTo(ziel)
        }
        // Must come after the file is in place, so the next eigene call rereads the new contents.
        eigeneAbzug = null
        _stand.update { it + 1 }
    }

    /**
     * Inverse of the key built in lesEigene: "eigen:x" maps to "x.m3u8", which reads back as
     * "eigen:x".
     */
    private fun datei(schluessel: String): File = File(ordner, "${schluessel.removePrefix(EIGEN)}.m3u8")

    /** Eine unlesbare Datei wird einfach übersprungen. */
    private fun lesEigene(): List<Wiedergabeliste> =
        ordner
            .listFiles { f -> f.name.endsWith(".m3u8") }
            .orEmpty()
            .mapNotNull { datei ->
                runCatching {
                        // Own files store absolute paths, hence the root as the base.
                        val inhalt = M3u.lies(datei.readText(), ordnerDerListe = "/")
                        Wiedergabeliste(
                            schluessel = EIGEN + datei.nameWithoutExtension,
                            name = inhalt.name ?: datei.nameWithoutExtension,
                            pfade = inhalt.pfade,
                            fehlend = inhalt.fehlend,
                        )
                    }
                    .getOrNull()
            }
            .alphabetisch()

    /**
     * Sucht über den MediaStore nach .m3u/.m3u8-Dateien auf dem Telefon. Gelesen wird über den
     * ContentResolver, ersatzweise direkt aus der Datei.
     */
    private fun sucheM3u(): List<Wiedergabeliste> {
        // Phone lists carry no fehlend entries; only own lists record them.
        val ergebnis = mutableListOf<Wiedergabeliste>()
        val quelle = MediaStore.Files.getContentUri("external")
        val spalten = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE)
        // The selection also matches by extension, because playlist files are not always tagged
        // with the playlist media type.
        val bedingung =
            "${MediaStore.Files.FileColumns.MEDIA_TYPE} = ${MediaStore.Files.FileColumns.MEDIA_TYPE_PLAYLIST} OR " +
                "${MediaStore.Files.FileColumns.DATA} LIKE '%.m3u' OR ${MediaStore.Files.FileColumns.DATA} LIKE '%.m3u8'"
        // A failing query, for example from missing permission, yields no cursor and an empty
        // result instead of an exception.
        runCatching { context.contentResolver.query(quelle, spalten, bedingung, null, null) }
            .getOrNull()
            ?.use { cursor ->
                val idSpalte = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
                val datenSpalte = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                val groessenSpalte = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
                while (cursor.moveToNext()) {
                    val pfad = cursor.getString(datenSpalte) ?: continue
                    // Rows let in by the media-type clause are filtered again by extension.
                    if (!pfad.endsWith(".m3u", ignoreCase = true) && !pfad.endsWith(".m3u8", ignoreCase = true)) continue
                    // Zu große Dateien sind kaum Wiedergabelisten; sie werden übersprungen.
                    if (cursor.getLong(groessenSpalte) > 1_000_000L) continue
                    // Reads through the content URI built from the row's _ID first. If that fails
                    // or gives null, it reads the path directly, and if both fail the row is
                    // skipped.
                    val text = runCatching { context.contentResolver.openInputStream(ContentUris.withAppendedId(quelle, cursor.getLong(idSpalte))).use { it?.readBytes() } }
                        .getOrNull() ?: runCatching { File(pfad).readBytes() }.getOrNull() ?: continue
                    // Relative entries are resolved against the folder that holds the playlist
                    // file.
                    val inhalt = M3u.lies(M3u.dekodiere(text), ordnerDerListe = pfad.substringBeforeLast('/'))
                    // The name falls back to the file name without extension, e.g.
                    // "/music/Party.m3u" gives "Party".
                    ergebnis += Wiedergabeliste(M3U + pfad, inhalt.name ?: pfad.substringAfterLast('/').substringBeforeLast('.'), inhalt.pfade)
                }
            }
        return ergebnis.alphabetisch()
    }

    /**
     * The natural-sort key is computed once per list. Ties on it are broken by key, so lists with
     * equal names keep a fixed order.
     */
    private fun List<Wiedergabeliste>.alphabetisch(): List<Wiedergabeliste> =
        map { it to Natuerlich.schluessel(it.name) }.sortedWith(compareBy<Pair<Wiedergabeliste, String>, String>(Natuerlich) { paar -> paar.second }.thenBy { paar -> paar.first.schluessel }).map { it.first }

    private fun vomTelefon(): List<Wiedergabeliste> {
        // The version is read before scanning, so a change during the scan makes the next call
        // rescan.
        val stand = bibliothek.stand.value
        m3uAbzug?.takeIf { it.first == stand }?.let { return it.second }
        // Ohne Leseerlaubnis gibt es keine Listen vom Telefon.
        if (!bibliothek.darfLesen()) return emptyList()
        return sucheM3u().also { m3uAbzug = stand to it }
    }

    companion object {
        const val M3U = "m3u:"
        const val EIGEN = "eigen:"

        /** Rechnet den Fehlt-Vermerk um: was jetzt gefunden wird, rückt an seine Stelle, der Rest bleibt vermerkt. */
        fun holeNach(
            pfade: List<String>,
            fehlend: List<Fehlt>,
            finde: (ImportEintrag) -> String?,
        ): Pair<List<String>, List<Fehlt>> {
            // Works on a copy, so the caller's lists stay unchanged.
            val neu = pfade.toMutableList()
            val bleibt = mutableListOf<Fehlt>()
            // Positions are processed in ascending order so each insertion already sees the
            // entries before it in place.
            for (f in fehlend.sortedBy(Fehlt::stelle)) {
                val pfad = finde(f.eintrag)
                if (pfad == null) {
                    bleibt += f
                    continue
                }
                // Die Stelle zählt die noch fehlenden Einträge davor mit — die stehen nicht in der Liste.
                neu.add((f.stelle - bleibt.size).coerceIn(0, neu.size), pfad)
            }
            return neu to bleibt
        }

        fun von(context: Context): Wiedergabelisten =
            einzige ?: synchronized(this) {
                // Holds the application context, not the caller's, since the single instance
                // outlives any Activity.
                einzige ?: Wiedergabelisten(context.applicationContext, Bibliothek.von(context)).also { einzige = it }
            }

        @Volatile private var einzige: Wiedergabelisten? = null
    }
}
