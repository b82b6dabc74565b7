/*
 * The playback service. It owns the ExoPlayer and the MediaLibrarySession that MainActivity's
 * controller and other browsers connect to. Controllers ask for playback by media id: a single
 * piece id (Baum.stueckId) becomes the whole list of its context, starting at that piece; other
 * ids are resolved one by one.
 */
package de.mireria.musik

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** Der Dienst, der spielt: Spieler, Sitzung und das Auflösen der Kennungen. */
class Musikdienst : MediaLibraryService() {

    internal val bibliothek by lazy { Bibliothek.von(this) }
    internal val listen by lazy { Wiedergabelisten.von(this) }
    internal val sortierungen by lazy { Sortierungen.von(this) }
    internal val radio by lazy { Radio.von(this) }
    internal val podcasts by lazy { Podcasts.von(this) }

    internal val umfang = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private lateinit var spieler: ExoPlayer
    private lateinit var sitzung: MediaLibrarySession

    /** Eine anstehende Neuverbindung, etwa zu einem abgerissenen Senderstrom. */
    private var neuverbindung: Job? = null

    override fun onCreate() {
        super.onCreate()
        spieler = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        sitzung = MediaLibrarySession.Builder(this, FuerSitzungPlayer(this, spieler), Rueckruf()).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = sitzung

    override fun onDestroy() {
        umfang.cancel()
        sitzung.release()
        spieler.release()
        super.onDestroy()
    }

    /** Nach einem ausdrücklichen Stopp wird nichts mehr neu verbunden. */
    fun keineNeuverbindung() {
        neuverbindung?.cancel()
        neuverbindung = null
    }

    /** Ein einzelner Eintrag zum Abspielen, oder null, wenn es ihn nicht (mehr) gibt. */
    private fun aufloesen(item: MediaItem): MediaItem? {
        val verweis = Baum.stueckAus(item.mediaId) ?: return null
        val s = bibliothek.stueck(verweis.nummer) ?: return null
        return Baum.stueckEintrag(verweis.zusammenhang, s, verweis.stelle)
    }

    /** Die ganze Liste des Zusammenhangs, beginnend beim verlangten Stück. */
    private fun imZusammenhang(item: MediaItem, startPositionMs: Long): MediaItemsWithStartPosition? {
        val verweis = Baum.stueckAus(item.mediaId) ?: return null
        val z = verweis.zusammenhang
        val liste = Zusammenhang.stuecke(z, bibliothek, listen, sortierungen)
        val k = verweis.stelle?.takeIf { liste.getOrNull(it)?.id == verweis.nummer }
            ?: liste.indexOfFirst { it.id == verweis.nummer }
        if (k < 0) return aufloesen(item)?.let { MediaItemsWithStartPosition(listOf(it), 0, startPositionMs) }
        return MediaItemsWithStartPosition(
            liste.mapIndexed { i, s -> Baum.stueckEintrag(z, s, i) }, k, startPositionMs,
        )
    }

    private inner class Rueckruf : MediaLibrarySession.Callback {
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.mapNotNull(::aufloesen).toMutableList())

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaItemsWithStartPosition> {
            val start = if (startPositionMs == C.TIME_UNSET) 0 else startPositionMs
            mediaItems.singleOrNull()?.let { imZusammenhang(it, start) }?.let { return Futures.immediateFuture(it) }
            return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, start)
        }
    }
}
