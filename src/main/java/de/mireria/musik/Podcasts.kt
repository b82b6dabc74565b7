/*
 * Keeps the subscribed podcasts, their episodes and the listening progress per episode. The
 * subscriptions live in SharedPreferences as tab-separated lines and are mirrored in a StateFlow;
 * each podcast's feed is kept as a file and read through PodcastFeed. von hands out one instance.
 */
package de.mireria.musik

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Abonnierte Podcasts, ihre Folgen und wie weit jede gehört ist. */
class Podcasts private constructor(context: Context) {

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

    fun podcast(id: String): Podcast? = _abos.value.firstOrNull { it.id == id }

    /** Die Folgen eines abonnierten Podcasts aus seinem gespeicherten Feed, neueste zuerst. */
    fun folgen(id: String): List<Folge> = synchronized(folgenJe) {
        folgenJe.getOrPut(id) {
            val podcast = podcast(id) ?: return emptyList()
            val feed = File(ordner, "$id.xml").takeIf { it.isFile } ?: return emptyList()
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

    companion object {
        private const val ABOS = "abos"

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
