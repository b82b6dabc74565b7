/*
 * Importing happens in two steps: bereite reads the text or the chosen files, has ListenImport
 * parse them, sorts out stream entries and counts how many titles the library matches, all without
 * changing anything. uebernimm then takes the returned ImportVorschau and the indices the user
 * picked, writes those lists and, on request, the collected senders as favourites, and returns a
 * summary line. The Abgleich built in bereite travels inside the preview, so both steps match
 * against the same snapshot of the library. The pruefe callback is polled throughout the reading
 * and matching; a CancellationException it throws ends the whole run instead of being recorded as
 * a file problem.
 */
package de.mireria.musik

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * Listen-Import: Datei oder Text → parsen → **Titel gegen die
 * Bibliothek abgleichen** → den Befund zur **Vorschau** → nach klarem „Ja"
 * übernehmen.
 *
 * Radio-Streams werden nicht zu Listeneinträgen: sie wandern als Sender
 * in die DAB-Favoriten, mit derselben Vorschau und demselben „Ja".
 */
object Importeur {

    /** Mehr als 80 MB ist keine Playlist mehr — vor dem Lesen, nicht erst
     *  nach OutOfMemory. */
    private const val GRENZE = 80L shl 20

    val sperre = Mutex()

    fun bereite(
        context: Context,
        eingang: Eingang,
        bibliothek: Bibliothek,
        radio: Radio,
        pruefe: () -> Unit = {}
    ): ImportVorschau {
        // One Abgleich over the library's current titles; it is handed on in the preview and later
        // passed to listen.importiere.
        val abgleich = Abgleich(bibliothek.alle(), bibliothek::zuPfad)
        val probleme = mutableListOf<String>()

        // Quellen lesen — *alle* Fehler einer Datei fangen und als Problem
        // melden, nur ein Abbruch geht durch.
        val genannt: List<Pair<String, ImportDatei>> = when (eingang) {
            is Eingang.Text -> listOf(eingang.name to ListenImport.ausText(eingang.text, eingang.name))
            is Eingang.Dateien -> eingang.uris.mapNotNull { uri ->
                pruefe()
                // The name is resolved before the try block, so a failing read can still be
                // reported under the file's name.
                val name = anzeigename(context, uri)
                try {
                    val bytes = liesBytes(context, uri, pruefe)
                    pruefe()
                    name to ListenImport.lies(bytes, name, pruefe = pruefe)
                } catch (abbruch: CancellationException) {
                    throw abbruch
                } catch (t: Throwable) {
                    probleme.add("$name: ${grund(t)}")
                    null
                }
            }
        }
        pruefe()

        val quellen = mutableListOf<String>()
        val listen = mutableListOf<VorschauListe>()
        val angemeldet = mutableListOf<Sender>()
        for ((name, datei) in genannt) {
            // Every file that parsed gets a source line, even when none of its lists survive the
            // filtering below.
            quellen.add("$name (${datei.format.anzeige})")
            datei.hinweis?.let(probleme::add)
            for (liste in datei.listen) {
                pruefe()
                val resolved = mutableListOf<ImportEintrag>()
                for (e in liste.eintraege) {
                    val adresse = e.pfad
                    // Streams werden nie Listeneinträge; Sender werden sie nur aus
                    // Formaten mit Radio und wenn sie zu keinem Musikdienst gehören.
                    if (e.istStream && adresse != null) {
                        // Only formats in MIT_RADIO turn streams into senders, and only when the
                        // lowercased address contains no KEIN_RADIO fragment; a stream whose
                        // address contains "youtu.be" is dropped completely, as is any stream from
                        // a TEXT import.
                        if (MIT_RADIO.contains(datei.format) && KEIN_RADIO.none { adresse.lowercase().contains(it) }) {
                            // Interpret and title are joined with " - ": interpret "A" with no
                            // title gives "A", and both missing gives an empty string, which
                            // becomes null.
                            val senderName = listOfNotNull(e.interpret, e.titel).joinToString(" - ").ifBlank { null }
                            angemeldet.add(radio.ausAdresse(adresse, senderName))
                        }
                        continue
                    }
                    // Non-stream entries with a mms, rtsp, rtmp, rtp, udp or icy scheme are
                    // skipped as well, matched regardless of case.
                    if (adresse != null && STREAM_ANDERS.containsMatchIn(adresse)) continue
                    // In Textlisten ist ein Titel mit Adresse kein Titel.
                    if (datei.format == ImportFormat.TEXT && e.titel?.contains("http", ignoreCase = true) == true) continue
                    resolved.add(e)
                }
                // Lists left empty are not added, so the indices in uebernimm's auswahl count only
                // the lists that remain.
                if (resolved.isEmpty()) continue
                var gefunden = 0
                // With i at 0, 500, 1000 and so on, the callback runs every 500 entries; gefunden
                // counts the entries Abgleich.finde resolves.
                resolved.forEachIndexed { i, e ->
                    if (i % 500 == 0) pruefe()
                    if (abgleich.finde(e) != null) gefunden++
                }
                listen.add(VorschauListe(liste.name, resolved, gefunden))
            }
        }
        // Sender nach Adresse dedupliziert, ohne Rücksicht auf Groß-/Kleinschreibung.
        val gesehen = HashSet<String>()
        val sender = mutableListOf<Sender>()
        for (s in angemeldet) {
            if (gesehen.add(s.url.lowercase())) sender.add(s)
        }

        return ImportVorschau(quellen, listen, sender, probleme, abgleich)
    }

    /**
     * Übernimmt die ausgewählten Listen und, falls gewünscht, die Sender als
     * DAB-Favoriten. Liefert eine Zusammenfassung für den Nutzer.
     */
    fun uebernimm(
        v: ImportVorschau,
        auswahl: Set<Int>,
        mitSendern: Boolean,
        listen: Wiedergabelisten,
        radio: Radio
    ): String {
        var neueListen = 0
        var titel = 0
        var gesucht = 0
        // Sorted, so lists are created in preview order; getOrNull skips indices that do not
        // exist.
        for (i in auswahl.sorted()) {
            val liste = v.listen.getOrNull(i) ?: continue
            listen.importiere(liste.name, liste.titel, v.abgleich)
            neueListen++
            titel += liste.titel.size
            // The found count comes from the preview and is not computed again here.
            gesucht += liste.gefunden
        }
        // favoritenDazu reports how many were added; the rest of the offered senders are counted
        // as already present.
        val favoriten = if (mitSendern) radio.favoritenDazu(v.sender) else 0
        val ohneFavoriten = v.sender.size - favoriten
        val teile = mutableListOf<String>()
        if (neueListen > 0) {
            // For 2 lists with 30 of 40 titles matched this reads "2 Listen importiert, 30 von 40
            // Titeln gefunden".
            teile.add("${if (neueListen == 1) "1 Liste" else "$neueListen Listen"} importiert, $gesucht von $titel Titeln gefunden")
        }
        if (mitSendern) {
            if (favoriten > 0) {
                val zusatz = if (ohneFavoriten > 0) " ($ohneFavoriten schon da)" else ""
                teile.add("${if (favoriten == 1) "1 Sender" else "$favoriten Sender"} zu den DAB-Favoriten$zusatz")
            } else if (ohneFavoriten > 0) {
                teile.add(if (ohneFavoriten == 1) "Der Sender ist schon Favorit" else "Die Sender sind schon Favoriten")
            }
        }
        // No selection and mitSendern false leave teile empty, which gives "Nichts importiert".
        return teile.joinToString(" · ").ifEmpty { "Nichts importiert" }
    }

    /**
     * Falls back from the provider's display name to the last path segment of the URI and finally
     * to "Datei"; a failing query counts as having no name.
     */
    private fun anzeigename(context: Context, uri: Uri): String =
        runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "Datei"

    /**
     * Die Datei streamend lesen, *hart gedeckelt*. `readBytes()` auf einer
     * Datei über der Heap-Grenze endet nicht in einer Exception, sondern in
     * einem OutOfMemoryError; hier gibt es stattdessen einen ehrlichen Fehler.
     */
    private fun liesBytes(context: Context, uri: Uri, pruefe: () -> Unit): ByteArray {
        // A failed query or a missing size column leaves the size unknown (null).
        val groesse = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }
        }.getOrNull()
        // A reported size over the limit is rejected before any byte is read.
        if (groesse != null && groesse > GRENZE) throw IOException("zu groß (über 80 MB)")
        val eingang = context.contentResolver.openInputStream(uri)
            ?: throw IOException("lässt sich nicht öffnen")
        eingang.use { ein ->
            // Bei BEKANNTER Größe direkt in ein Array von dieser Größe lesen:
            // `.toByteArray()` am Schluss kopiert sonst noch einmal. Unbekannte
            // Größe bleibt beim ByteArrayOutputStream.
            val aus = ByteArrayOutputStream()
            var gelesen = 0L
            // A size of zero or an unknown size skips this branch, and the plain streaming loop
            // handles the file.
            if (groesse != null && groesse > 0) {
                // The cast to Int cannot overflow, because groesse is at most GRENZE at this
                // point.
                val fest = ByteArray(groesse.toInt())
                var pos = 0
                while (pos < fest.size) {
                    pruefe() // in 1-MB-Stücken lesen, dazwischen Abbruch prüfen
                    val n = ein.read(fest, pos, minOf(fest.size - pos, 1 shl 20))
                    if (n < 0) break
                    pos += n
                }
                // Kleiner als gemeldet oder über das Maß gewachsen: den Rest
                // streamend nachlesen, der Deckel gilt weiter.
                if (pos < fest.size) return fest.copyOf(pos)
                // One extra byte shows whether the file is larger than reported; if so, array and
                // byte move into aus and the loop continues with gelesen at size plus one, so the
                // 80 MB cap still counts the whole file.
                val rest = ein.read()
                if (rest < 0) return fest
                aus.write(fest)
                aus.write(rest)
                gelesen = fest.size + 1L
            }
            val puffer = ByteArray(65_536)
            while (true) {
                pruefe()
                val n = ein.read(puffer)
                if (n < 0) break
                gelesen += n
                // The total is checked before the chunk is appended, so aus never holds more than
                // GRENZE bytes.
                if (gelesen > GRENZE) throw IOException("zu groß (über 80 MB)")
                aus.write(puffer, 0, n)
            }
            return aus.toByteArray()
        }
    }

    /**
     * Eine nüchterne Zeile aus dem Fehler: bekannte Fehlerarten werden
     * übersetzt, sonst zählt die Meldung, zur Not der Klassenname.
     */
    private fun grund(t: Throwable): String = when (t) {
        is OutOfMemoryError -> "zu groß für den Speicher"
        is SAXException -> "kein lesbares XML"
        is JSONException -> "kein lesbares JSON"
        is SecurityException -> "kein Zugriff"
        else -> t.message ?: t::class.java.simpleName
    }

    // Adressen von Musikdiensten: solche Streams werden keine Sender.
    private val KEIN_RADIO = listOf(
        "youtube.", "youtu.be", "spotify.", "soundcloud.", "deezer.",
        "music.apple.", "tidal.", "music.amazon.")
    // Stream-Schemata, die weder Listeneintrag noch Sender werden.
    private val STREAM_ANDERS = Regex("^(mms[htu]?|rtsps?|rtmp[est]?|rtp|udp|icy)://", RegexOption.IGNORE_CASE)
    // Formate, aus denen Streams als Sender übernommen werden.
    private val MIT_RADIO = setOf(
        ImportFormat.M3U, ImportFormat.PLS, ImportFormat.XSPF, ImportFormat.WPL,
        ImportFormat.B4S, ImportFormat.ASX, ImportFormat.AIMP, ImportFormat.ZIP
    )
}
