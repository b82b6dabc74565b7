/*
 * Caches, per media id, the mix data read from the MP3s of DJ recordings, so each file is parsed
 * at most once per process. lade keeps only candidates that are neither cached nor marked as
 * failed, reads them through lies and then raises stand so that observers query eintrag or imMix
 * again. Both sets are concurrent and shared through the single instance from von, and vergiss
 * clears an id from both.
 */
package de.mireria.musik

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Zwischenspeicher der Mix-Marken von DJ-Mitschnitten, gelesen aus den Serato-Tags und
 * dem MP3-Kopf der Dateien. Lesefehler merkt sich der Cache je Datei, damit kein Stueck
 * immer wieder geoeffnet wird.
 */
class Mixmarken private constructor(private val context: Context) {
    class Eintrag(val stueck: Stueck, val titel: UebergangsPlaner.Titel)

    private val zwischen = ConcurrentHashMap<Long, Eintrag>()
    private val ohne = ConcurrentHashMap.newKeySet<Long>()
    private val _stand = MutableStateFlow(0)

    /** Steigt um eins, sobald [lade] neue Eintraege in den Zwischenspeicher gelegt hat. */
    val stand: StateFlow<Int> = _stand.asStateFlow()

    /** Der Eintrag aus dem Zwischenspeicher, solange er noch zur Datei passt. */
    fun eintrag(s: Stueck): Eintrag? {
        val e = zwischen[s.id]
        /**
         * A cached entry counts only while path and duration still match, so the same id with a
         * changed duration returns null and lade reads the file again.
         */
        return if (e != null && e.stueck.pfad == s.pfad && e.stueck.dauerMs == s.dauerMs) e else null
    }

    /**
     * Die Stuecke eines Mixes in ihrer Reihenfolge, nach Platz geordnet. Ohne Mix-Kennung
     * steht der Eintrag allein.
     */
    fun imMix(e: Eintrag): List<Eintrag> {
        val k = e.titel.mixKennung ?: return listOf(e)
        // Nur Stuecke mit derselben Mix-Kennung im selben Ordner gehoeren dazu.
        return zwischen.values.filter {
            it.titel.mixKennung == k && it.stueck.ordner == e.stueck.ordner
        }.sortedBy { it.titel.platz ?: 0 }
    }

    /** Entfernt die Datei aus dem Zwischenspeicher und aus den vermerkten Fehlschlaegen. */
    fun vergiss(id: Long) {
        zwischen.remove(id)
        ohne.remove(id)
    }

    /** Nur DJ-Mitschnitte ("djstudio" im Namen, Endung .mp3) kommen in Frage. */
    fun kandidat(s: Stueck): Boolean =
        s.dateiname.contains("djstudio", true) && s.dateiname.endsWith(".mp3", true)

    /** Schlage nach, was noch nicht im Zwischenspeicher oder als Fehlschlag vermerkt ist. */
    fun lade(stuecke: List<Stueck>) {
        val neu = stuecke.count { s ->
            kandidat(s) && eintrag(s) == null && s.id !in ohne && run {
                // Any exception while reading is treated like a missing entry, so one unreadable
                // file cannot stop the rest of the batch.
                val e = runCatching { lies(s) }.getOrNull()
                if (e == null) ohne.add(s.id) else zwischen[s.id] = e
                e != null
            }
        }
        // Raised once per batch rather than once per entry, so three new entries still add just
        // one.
        if (neu > 0) _stand.value = _stand.value + 1
    }

    /**
     * Liest Serato-Tags und MP3-Kopf eines Stuecks. Ohne Cue-Marken oder ohne lesbaren
     * Kopf gibt es keinen Eintrag.
     */
    private fun lies(s: Stueck): Eintrag? {
        val tags = context.contentResolver.openInputStream(s.uri)?.use(SeratoTags::lies) ?: return null
        if (tags.cues.isEmpty()) return null
        // The stream is opened again because use closed the first one after the tags were read.
        val mp3 = context.contentResolver.openInputStream(s.uri)?.use(Mp3Rahmen::kopf) ?: return null
        val (platz, mix) = UebergangsPlaner.ausDateiname(s.dateiname)
        return Eintrag(
            s,
            UebergangsPlaner.Titel(tags, mp3, mix, tags.titelNr ?: platz),
        )
    }

    companion object {
        @Volatile private var einzige: Mixmarken? = null
        fun von(context: Context): Mixmarken =
            einzige ?: synchronized(this) {
                // The application context keeps the shared instance from holding an activity, and
                // the second check inside the lock stops two threads from each creating an
                // instance.
                einzige ?: Mixmarken(context.applicationContext).also { einzige = it }
            }
    }
}
