/*
 * Keeps the subscribed podcasts, their episodes, the downloads and the listening progress per
 * episode. The subscriptions live in SharedPreferences as tab-separated lines and are mirrored in a
 * StateFlow; each podcast's feed is kept as a file and read through PodcastFeed. Searching asks the
 * iTunes search and fyyd, read by PodcastFeed.liesSuche and liesFyyd. Downloads go to one folder
 * per podcast, so unsubscribing can delete them, while the progress stays remembered. von hands
 * out one instance.
 */
package de.mireria.musik

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Abonnierte Podcasts, ihre Folgen und wie weit jede gehört ist. */
class Podcasts private constructor(private val context: Context) {

    private val ablage = context.getSharedPreferences("podcasts", Context.MODE_PRIVATE)
    private val stellen = context.getSharedPreferences("podcast_fortschritt", Context.MODE_PRIVATE)
    private val ordner = File(context.filesDir, "podcasts")

    private val _abos = MutableStateFlow(liesAbos(ablage.getString(ABOS, null).orEmpty()))
    /** Die abonnierten Podcasts in der Reihenfolge des Abonnierens. */
    val abos: StateFlow<List<Podcast>> = _abos.asStateFlow()

    /** Gelesene Folgen je Podcast-Kennung. */
    private val folgenJe = HashMap<String, List<Folge>>()

    /** Wie weit eine Folge gehört ist. */
    data class Fortschritt(val positionMs: Long, val dauerMs: Long, val gehoert: Boolean)

    /** Der Stand eines Downloads; fehlt eine Folge, ist sie nicht geladen. */
    enum class Laden { LAEDT, GELADEN, FEHLER }

    private val _laden = MutableStateFlow<Map<String, Laden>>(emptyMap())
    val laden: StateFlow<Map<String, Laden>> = _laden.asStateFlow()

    private val _stand = MutableStateFlow(0)
    /** Zählt hoch, wenn sich Folgen, Dateien oder Fortschritte ändern. */
    val stand: StateFlow<Int> = _stand.asStateFlow()

    fun podcast(id: String): Podcast? = _abos.value.firstOrNull { it.id == id }

    /** Die Folgen eines abonnierten Podcasts aus seinem gespeicherten Feed, wie der Feed sie ordnet. */
    fun folgen(id: String): List<Folge> = synchronized(folgenJe) {
        folgenJe.getOrPut(id) {
            val podcast = podcast(id) ?: return emptyList()
            val feed = feedDatei(id).takeIf { it.isFile } ?: return emptyList()
            runCatching { PodcastFeed.lies(feed.readBytes(), podcast.feed).folgen }.getOrDefault(emptyList())
        }
    }

    fun fortschritt(folgeId: String): Fortschritt? =
        stellen.getString(folgeId, null)?.split('\t')?.takeIf { it.size == 3 }?.let { f ->
            Fortschritt(f[0].toLongOrNull() ?: 0, f[1].toLongOrNull() ?: 0, f[2] == "1")
        }

    /** Gehört, oder in den letzten Sekunden wie ein Titel. */
    fun zuEnde(folgeId: String): Boolean = fortschritt(folgeId)?.let {
        it.gehoert || Zusammenhang.titelZuEnde(it.positionMs, it.dauerMs)
    } == true

    /** Merkt die Stelle; wer in den letzten Sekunden ankommt, hat die Folge gehört. */
    fun merke(folgeId: String, positionMs: Long, dauerMs: Long, gehoert: Boolean = false) {
        val alt = fortschritt(folgeId)
        val fertig = gehoert || alt?.gehoert == true || Zusammenhang.titelZuEnde(positionMs, dauerMs)
        stellen.edit().putString(folgeId, "$positionMs\t$dauerMs\t${if (fertig) 1 else 0}").apply()
        if (fertig != alt?.gehoert) _stand.update { it + 1 }
    }

    fun markiereGehoert(folgeId: String) {
        val alt = fortschritt(folgeId)
        merke(folgeId, alt?.positionMs ?: 0, alt?.dauerMs ?: 0, gehoert = true)
    }

    fun markiereNeu(folgeId: String) {
        stellen.edit().remove(folgeId).apply()
        _stand.update { it + 1 }
    }

    /** Sucht bei iTunes und fyyd; Doppelte (gleicher Feed) zählen einmal. */
    fun suche(begriff: String): List<Podcast> {
        val q = URLEncoder.encode(begriff.trim(), "UTF-8")
        val itunes = runCatching { PodcastFeed.liesSuche(hole("$ITUNES$q").decodeToString()) }
        val fyyd = runCatching { PodcastFeed.liesFyyd(hole("$FYYD$q").decodeToString()) }
        if (itunes.isFailure && fyyd.isFailure) throw itunes.exceptionOrNull()!!
        return (itunes.getOrDefault(emptyList()) + fyyd.getOrDefault(emptyList())).distinctBy { it.id }
    }

    /** Die Empfehlungen aus res/raw/podcasts: Titel, Autor und Feed je Zeile, durch Tabs getrennt. */
    fun empfehlungen(): List<Podcast> =
        context.resources.openRawResource(R.raw.podcasts).bufferedReader().use { it.readText() }
            .lineSequence().filter { it.isNotBlank() && !it.startsWith("#") }
            .mapNotNull { zeile ->
                val f = zeile.split('\t')
                if (f.size < 3 || !f[2].startsWith("http")) null
                else Podcast(PodcastFeed.podcastKennung(f[2]), f[0].trim(), f[1].trim(), f[2].trim())
            }.toList()

    @Synchronized
    fun abonniere(p: Podcast) {
        if (podcast(p.id) == null) speichereAbos(_abos.value + p)
    }

    /** Bestellt ab: geladene Folgen und der Feed werden gelöscht, der Fortschritt bleibt. */
    @Synchronized
    fun abbestellen(id: String) {
        speichereAbos(_abos.value.filter { it.id != id })
        File(ordner, id).deleteRecursively()
        feedDatei(id).delete()
        synchronized(folgenJe) { folgenJe.remove(id) }
        _laden.update { l -> l.filterKeys { k -> !k.startsWith("$id/") } }
        _stand.update { it + 1 }
    }

    /** Lädt den Feed neu und liefert die Folgen. */
    fun aktualisiere(id: String): List<Folge> {
        val p = podcast(id) ?: return emptyList()
        val bytes = hole(p.feed)
        val gelesen = PodcastFeed.lies(bytes, p.feed)
        val folgen = gelesen.folgen
        // Titel und Bild, wie der Feed den Podcast jetzt beschreibt.
        synchronized(this) {
            speichereAbos(_abos.value.map { if (it.id == id) it.copy(titel = gelesen.podcast.titel, bild = gelesen.podcast.bild) else it })
        }
        ordner.mkdirs()
        feedDatei(id).writeBytes(bytes)
        synchronized(folgenJe) { folgenJe[id] = folgen }
        _stand.update { it + 1 }
        return folgen
    }

    /** Die geladene Datei einer Folge, oder null. */
    fun datei(f: Folge): File? = folgenDatei(f).takeIf { it.isFile }

    fun ladestand(f: Folge): Laden? =
        _laden.value[schluessel(f)] ?: if (datei(f) != null) Laden.GELADEN else null

    /** Lädt eine Folge für unterwegs; misslingt es, bleibt der Fehler stehen, bis neu versucht wird. */
    fun lade(f: Folge) {
        val k = schluessel(f)
        _laden.update { it + (k to Laden.LAEDT) }
        val ziel = folgenDatei(f)
        val teil = File(ziel.path + ".teil")
        val ok = runCatching {
            ziel.parentFile?.mkdirs()
            teil.writeBytes(hole(f.audio))
            check(teil.renameTo(ziel)) { "Umbenennen ging nicht" }
        }.isSuccess
        if (!ok) teil.delete()
        _laden.update { it + (k to if (ok) Laden.GELADEN else Laden.FEHLER) }
        _stand.update { it + 1 }
    }

    fun loescheDatei(f: Folge) {
        folgenDatei(f).delete()
        _laden.update { it - schluessel(f) }
        _stand.update { it + 1 }
    }

    private fun schluessel(f: Folge) = "${f.podcastId}/${f.id}"
    private fun feedDatei(id: String) = File(ordner, "$id.xml")
    private fun folgenDatei(f: Folge) = File(File(ordner, f.podcastId), "${f.id}.mp3")

    private fun speichereAbos(neu: List<Podcast>) {
        _abos.value = neu
        ablage.edit().putString(ABOS, neu.joinToString("\n") { p ->
            listOf(p.id, p.titel, p.autor, p.feed, p.bild).joinToString("\t") { it.replace('\t', ' ').replace('\n', ' ') }
        }).apply()
    }

    private fun hole(adresse: String): ByteArray {
        val verb = (URL(adresse).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 30_000
            instanceFollowRedirects = true
        }
        try {
            if (verb.responseCode !in 200..299) throw IOException("HTTP ${verb.responseCode}")
            return verb.inputStream.use { it.readBytes() }
        } finally {
            verb.disconnect()
        }
    }

    companion object {
        private const val ABOS = "abos"
        private const val ITUNES = "https://itunes.apple.com/search?media=podcast&entity=podcast&term="
        private const val FYYD = "https://api.fyyd.de/0.2/search/podcast?title="

        fun liesAbos(text: String): List<Podcast> = text.lineSequence().mapNotNull { zeile ->
            val f = zeile.split('\t')
            if (f.size < 4 || f[0].isEmpty()) null
            else Podcast(f[0], f[1], f[2], f[3], f.getOrNull(4).orEmpty())
        }.toList()

        @Volatile
        private var einzige: Podcasts? = null

        fun von(context: Context): Podcasts = einzige ?: synchronized(this) {
            einzige ?: Podcasts(context.applicationContext).also { einzige = it }
        }
    }
}
