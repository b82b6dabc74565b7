/*
 * The playback service. It owns the ExoPlayer and the MediaLibrarySession that MainActivity's
 * controller and other browsers connect to. Controllers ask for playback by media id: a single
 * piece id (Baum.stueckId) becomes the whole list of its context, starting at that piece; other
 * ids are resolved one by one; stations (RadioKennung) play through Senderstrom, and one whose
 * stream ends is reconnected after a pause unless playback was stopped.
 */
package de.mireria.musik

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Der Dienst, der spielt: Spieler, Sitzung und das Auflösen der Kennungen. */
class Musikdienst : MediaLibraryService() {

    /**
     * Each store is created on first access from this service, not when the service object is
     * constructed, and is then reused for the life of the service.
     */
    internal val bibliothek by lazy { Bibliothek.von(this) }
    internal val listen by lazy { Wiedergabelisten.von(this) }
    internal val sortierungen by lazy { Sortierungen.von(this) }
    internal val radio by lazy { Radio.von(this) }
    internal val podcasts by lazy { Podcasts.von(this) }
    internal val protokoll by lazy { Protokoll.von(this) }
    internal val verlauf by lazy { Verlauf.von(this) }
    internal val mixmarken by lazy { Mixmarken.von(this) }

    /**
     * A SupervisorJob keeps one failing child from cancelling the other loops and collectors. The
     * Main dispatcher runs every launched block on the main thread, where the player may be
     * touched. onDestroy cancels the whole scope.
     */
    internal val umfang = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These lateinit fields are assigned only in onCreate; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var spieler: ExoPlayer
    private lateinit var sitzung: MediaLibrarySession
    private lateinit var schlaftimer: Schlaftimer
    internal lateinit var senke: AutomixSenke
    /**
     * Counters for the device measurement; the EqProzessor callback in the audio chain increments
     * eqFlushes.
     */
    internal val messbuch = Messbuch()
    internal lateinit var regie: AutomixRegie
    internal lateinit var titelbilder: Titelbilder

    /** Die Wiederholungsart des Spielers, auch außerhalb des Hauptfadens lesbar. */
    @Volatile internal var wiederholungKopie = Player.REPEAT_MODE_OFF

    /** Wie viele Einträge der Browser unter der Wurzel zeigt (0: beliebig viele); der Rest steht unter „Mehr“. */
    @Volatile private var grenze = 0

    /** Knoten des Baums, deren Kinder ein Browser abonniert hat. */
    private val abonniert = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Was die Sitzung an Schlaftimer und Automix meldet. */
    private var schlafPlan: SchlafPlan = SchlafPlan.Aus
    /**
     * The id of the incoming piece while a mix is running, or -1 when none is. beiMischung sets
     * it, and meldeZustand publishes it under Automix.EXTRA_MISCHT_B.
     */
    private var mischtB = -1L

    /** Das Ausblenden, das der Schlaftimer stellt und der EqProzessor ausführt. */
    private val ausblendung = Ausblendung()

    /** Eine anstehende Neuverbindung, etwa zu einem abgerissenen Senderstrom. */
    private var neuverbindung: Job? = null

    /** Wann zuletzt angehalten wurde (elapsedRealtime), für nachgeschobene Play-Tasten. */
    private var angehalten = Long.MIN_VALUE / 2

    /**
     * The order of construction matters. The session wraps the player, and regie needs senke,
     * which is assigned only when the player builds its renderers and calls buildAudioSink.
     * Titelbilder reads regie, and meldeZustand reads both regie and sitzung.
     */
    override fun onCreate() {
        super.onCreate()
        // Sender laufen durch Senderstrom, damit ein endender Strom bemerkt wird.
        val quellen = Senderstrom.Fabrik(DefaultDataSource.Factory(this)) { tot ->
            protokoll.schreib("Sender hat den Stream beendet: $tot")
        }
        // EqProzessor gets a lambda rather than a value, so each call reads the current klang.eq
        // and changes apply while playing.
        val klang = Klang.von(this)
        // The sink callbacks can fire on the player's playback thread. Posting them through this
        // main-looper handler runs protokoll writes and beiMischung on the main thread, where
        // player and session calls belong.
        val haupt = Handler(Looper.getMainLooper())
        // Die Tonkette des Spielers: die Automix-Senke vor Equalizer (mit dem Ausblenden) und Spektrum.
        val tonkette = object : DefaultRenderersFactory(this) {
            // The chain from outside in is AutomixSenke, then MessSenke, then DefaultAudioSink.
            // Inside DefaultAudioSink, EqProzessor runs before the TeeAudioProcessor, so Spektrum
            // sees the equalized and faded signal. The also block keeps the outer sink in senke
            // for regie and beiMischung.
            override fun buildAudioSink(context: Context, float: Boolean, parameter: Boolean): AudioSink =
                AutomixSenke(
                    // Die Messsenke schreibt bei der Geräte-Messung mit, was die Automix-Senke weitergibt.
                    MessSenke(
                        DefaultAudioSink.Builder(context)
                            .setEnableFloatOutput(float)
                            .setEnableAudioOutputPlaybackParameters(parameter)
                            .setAudioProcessors(arrayOf(EqProzessor({ klang.eq.value }, ausblendung) { messbuch.eqFlushes++ }, TeeAudioProcessor(Spektrum)))
                            .build(),
                        messbuch,
                    ),
                    melde = { t -> haupt.post { protokoll.schreib(t) } },
                    ereignis = { e -> haupt.post { beiMischung(e) } },
                ).also { senke = it }
        }
        // Every URI, including stations, is opened through quellen, so Senderstrom sees each
        // stream. The true flag lets the player manage audio focus. The noisy flag lets it pause
        // when the audio output becomes noisy, for example when headphones are unplugged.
        spieler = ExoPlayer.Builder(this, tonkette)
            .setMediaSourceFactory(DefaultMediaSourceFactory(quellen))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Controllers talk to the FuerSitzungPlayer wrapper, not to spieler directly. Rueckruf
        // answers the library and custom requests.
        sitzung = MediaLibrarySession.Builder(this, FuerSitzungPlayer(this, spieler), Rueckruf()).build()
        // On each plan change, the new plan is stored so meldeZustand can publish it in the extras
        // and on the button icon.
        schlaftimer = Schlaftimer(spieler, haupt, ausblendung, ElapsedRealtime) { plan ->
            schlafPlan = plan
            meldeZustand()
        }
        // When regie gives up, the aufgegeben callback replans the queue through
        // aktualisiereAutomix. Regie's log lines go to protokoll.
        regie = AutomixRegie(this, spieler, senke, bibliothek, mixmarken, umfang, aufgegeben = { aktualisiereAutomix() }) {
            protokoll.schreib(it)
        }
        // The Automix choice survives restarts through the preference that schalteAutomix writes.
        // It defaults to off.
        regie.an = getSharedPreferences(ABLAGE, MODE_PRIVATE).getBoolean(Automix.PREF_AN, false)
        // For queue index i, the lambda reports whether a transition is planned into i and whether
        // one is planned out of it. For example, i = 3 yields (hatPlanNach(2), hatPlanNach(3)).
        titelbilder = Titelbilder(this, spieler, bibliothek, mixmarken, umfang, { regie.an }) { i ->
            regie.hatPlanNach(i - 1) to regie.hatPlanNach(i)
        }
        // This publishes the initial state, so a controller that connects sees the timer and
        // Automix state before anything has changed.
        meldeZustand()
        spieler.addListener(object : Player.Listener {
            // Ein abgerissener Sender wird nach einer Pause neu verbunden, solange niemand stoppt.
            override fun onPlaybackStateChanged(zustand: Int) {
                // The end of the whole queue marks a running podcast episode as heard and counts
                // as a title end for the timer.
                if (zustand == Player.STATE_ENDED) {
                    folgeAmEnde()
                    schlaftimer.amTitelende()
                }
            }

            // Ein Titel ist zu Ende: beim Weiterschalten oder beim Anhalten am Titelende.
            override fun onMediaItemTransition(item: MediaItem?, grund: Int) {
                // Only an automatic advance counts as a title end for the timer; seeks and skips
                // do not. Regie and the cover images are re-checked on every transition.
                if (grund == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) schlaftimer.amTitelende()
                regie.pruefe()
                titelbilder.aktualisiere()
            }

            // Only a change to the playlist itself makes regie re-check its plan; other timeline
            // updates, such as a source refresh, do not.
            override fun onTimelineChanged(timeline: androidx.media3.common.Timeline, grund: Int) {
                if (grund == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) regie.pruefe()
            }

            override fun onPlayWhenReadyChanged(spielen: Boolean, grund: Int) {
                // Every pause stores its time. onMediaButtonEvent compares a later play key
                // against this stamp to drop a key that arrives right after a pause.
                if (!spielen) angehalten = SystemClock.elapsedRealtime()
                // A pause at the end of an item is a third way the timer learns that a title
                // ended.
                if (grund == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) schlaftimer.amTitelende()
            }

            override fun onRepeatModeChanged(art: Int) {
                // Other threads cannot query the player directly, so this copy follows every
                // repeat-mode change.
                wiederholungKopie = art
            }

            override fun onIsPlayingChanged(spielt: Boolean) {
                // Saving on every start and stop keeps the stored position exact at the moment
                // playback pauses. The periodic loop below covers the time in between.
                merkeFolge()
                merkeVerlauf()
                // Wer wieder spielt, hat nicht mehr beendet: Medientasten dürfen wieder wecken.
                if (spielt) Medientasten.setzeBeendet(this@Musikdienst, false)
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only stations are retried; any other failed item stays in the error state.
                val id = spieler.currentMediaItem?.mediaId ?: return
                if (!RadioKennung.istSender(id)) return
                // Cancelling the previous job first means at most one reconnect is pending. A stop
                // that calls keineNeuverbindung in the meantime cancels it.
                keineNeuverbindung()
                neuverbindung = umfang.launch {
                    delay(NEUVERBINDUNG_MS)
                    // After the 3000 ms pause, prepare() reloads the current station in place.
                    spieler.prepare()
                }
            }
        })
        // Die Stelle einer Folge wird beim Hören immer wieder gemerkt.
        umfang.launch {
            // This loop ticks every 2000 ms until onDestroy cancels the scope.
            while (true) {
                delay(FOLGE_MERKEN_MS)
                // Progress, history and regie's look-ahead advance only while audio is playing.
                // The cover images are checked on every tick, even while paused.
                if (spieler.isPlaying) {
                    merkeFolge()
                    merkeVerlauf()
                    regie.pruefeVorlauf()
                }
                titelbilder.nachsehen()
            }
        }
        // Each collector follows one store for as long as the scope lives. Its Sammler receives
        // the service and reacts to each new value.
        umfang.launch { podcasts.stand.collect(FolgenAdressenSammler(this@Musikdienst)) }
        umfang.launch { mixmarken.stand.collect(AutomixSammler(this@Musikdienst)) }
        // Was sich ändert, sehen auch die Browser (Auto und andere).
        umfang.launch { bibliothek.stand.collect { vorwaermenUndAktualisieren(it) } }
        // A change to the playlists is handled by listenAktualisieren.
        umfang.launch { listen.stand.collect { listenAktualisieren(it) } }
        // Radio favourites, podcast subscriptions and sort orders each feed a Sammler that
        // receives this service.
        umfang.launch { radio.favoriten.collect(SenderSammler(this@Musikdienst)) }
        umfang.launch { podcasts.abos.collect(PodcastSammler(this@Musikdienst)) }
        umfang.launch { sortierungen.stand.collect(SortierungSammler(this@Musikdienst)) }
        umfang.launch {
            // Raw history entries are mapped to prepared rows first. distinctUntilChanged then
            // passes only changes that alter those rows, so ListenSammler does not run for
            // position-only updates that leave the rows equal.
            verlauf.eintraege.map { eintraegeAufbereiten(it, 0) }.distinctUntilChanged().collect(ListenSammler(this@Musikdienst))
        }
    }

    /** Sagt jedem Browser, dass sich die Kinder der abonnierten Knoten geändert haben können. */
    fun meldeAlles() {
        // The child count is computed here by building the node's full child list. It is 0 for an
        // id that kinder does not know.
        for (id in abonniert) sitzung.notifyChildrenChanged(id, kinder(id)?.size ?: 0, null)
    }

    /** Bringt die Warteschlange in die Ordnung ihres Zusammenhangs, ohne das laufende Stück zu stören. */
    fun ordneNeu() {
        // This does nothing unless the current item is a piece with a context.
        val z = spieler.currentMediaItem?.mediaId?.let(Baum::stueckAus)?.zusammenhang ?: return
        val soll = Zusammenhang.stuecke(z, bibliothek, listen, sortierungen).map(Stueck::id)
        // ziel is the next queue slot to fill. For each wanted id in order, the first matching
        // item at or after ziel is moved there. For example, with queue [C,A,B] and target
        // [A,B,C], A moves from 1 to 0 giving [A,C,B], then B moves from 2 to 1 giving [A,B,C],
        // and C is already in place. Wanted ids missing from the queue are skipped, and items not
        // in the target end up after the last filled slot.
        var ziel = 0
        for (nummer in soll) {
            val von = (ziel until spieler.mediaItemCount).firstOrNull {
                // A match needs both the same context and the same piece number, so pieces added
                // from another context are never pulled into place.
                Baum.stueckAus(spieler.getMediaItemAt(it).mediaId)?.let { v -> v.zusammenhang == z && v.nummer == nummer } == true
            } ?: continue
            if (von != ziel) spieler.moveMediaItem(von, ziel)
            ziel++
        }
    }

    /** Lädt im Hintergrund vor, was Baum, Listen und Automix gleich brauchen. */
    fun vorwaermen() {
        // The results are discarded; these calls run only so the context list, albums and mix
        // markers are loaded before they are needed.
        Zusammenhang.stuecke(Zusammenhang.ALLE, bibliothek, listen, sortierungen)
        bibliothek.alben()
        mixmarken.lade(bibliothek.alle())
    }

    /** Die Stücke einer Wiedergabeliste in ihrer Ordnung. */
    suspend fun listeZu(werte: String): List<Stueck> = withContext(Dispatchers.IO) {
        // Building the list runs on the IO dispatcher, so the caller's thread is not blocked by
        // store access.
        Zusammenhang.stuecke(Zusammenhang.liste(werte), bibliothek, listen, sortierungen)
    }

    /** Die Kinder eines Knotens im Baum, oder null, wenn es ihn nicht gibt. */
    private fun kinder(id: String): List<MediaItem>? {
        // The checks run in a fixed order: root id with its limit, radio group, podcast, library
        // group, then the fixed ids. The first that matches answers. Inside this block, grenze is
        // the limit parsed from the id, not the field. For example, with limit 4 and 8 entries,
        // the first 3 are kept plus "Mehr" showing 5 (8 - 4 + 1), which makes 4 entries in total.
        Baum.wurzelGrenze(id)?.let { grenze ->
            // Die Grenze steht in der Kennung der Wurzel.
            val alle = oberste()
            // Mehr, als das Auto zeigt, kommt unter „Mehr“.
            return if (grenze <= 0 || alle.size <= grenze) alle
            else alle.take(grenze - 1) + Baum.ordnerEintrag(Baum.MEHR, "Mehr", zahl(alle.size - grenze + 1))
        }
        // Each station entry is built with the group it was listed under.
        RadioKennung.gruppeAus(id)?.let { g -> return radio.inGruppe(g).map { radio.eintrag(it, g) } }
        // Episodes that aufloesen cannot resolve are dropped from the list.
        PodcastKennung.podcastAus(id)?.let { p ->
            return podcasts.folgen(p).mapNotNull { aufloesen(MediaItem.Builder().setMediaId(PodcastKennung.folge(p, it.id)).build()) }
        }
        // Any group kind other than album, interpret or ordnerweg is treated as a playlist key.
        Baum.gruppeAus(id)?.let { (art, schluessel) ->
            val z = when (art) {
                "album" -> Zusammenhang.album(schluessel)
                "interpret" -> Zusammenhang.interpret(schluessel)
                "ordnerweg" -> Zusammenhang.ordner(schluessel)
                else -> Zusammenhang.liste(schluessel)
            }
            return stueckeIn(z)
        }
        // This builds one folder entry per group, whose id combines the kind and the group's key.
        fun gruppen(art: String, typ: Int, liste: List<Gruppe>) = liste.map {
            Baum.ordnerEintrag(Baum.gruppenId(art, it.schluessel), it.name, it.unterzeile, it.bildUri, typ, Baum.darstellung(false))
        }
        // An id that matches nothing returns null, and onGetChildren turns that into
        // ERROR_BAD_VALUE.
        return when (id) {
            // This uses the field set in onGetLibraryRoot and drops the entries the root already
            // showed. With limit 4, the first 3 are dropped, matching the root above. With limit
            // 0, nothing is dropped.
            Baum.MEHR -> oberste().drop((grenze - 1).coerceAtLeast(0))
            Baum.ZULETZT -> weiterEintraege()
            Baum.TITEL -> stueckeIn(Zusammenhang.ALLE)
            Baum.ALBEN -> gruppen("album", MediaMetadata.MEDIA_TYPE_ALBUM, bibliothek.alben())
            Baum.INTERPRETEN -> gruppen("interpret", MediaMetadata.MEDIA_TYPE_ARTIST, bibliothek.interpreten())
            Baum.ORDNER -> gruppen("ordnerweg", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, bibliothek.ordner())
            Baum.LISTEN -> listen.alle().map {
                Baum.ordnerEintrag(Baum.gruppenId("liste", it.schluessel), it.name, zahl(it.pfade.size), art = MediaMetadata.MEDIA_TYPE_PLAYLIST)
            }
            // Favourites and search always come first, which is why oberste counts the radio
            // groups plus 2.
            RadioKennung.WURZEL -> (listOf(RadioKennung.FAVORITEN, RadioKennung.SUCHE) + radio.gruppen).map {
                Baum.ordnerEintrag(RadioKennung.gruppe(it), Radio.beschreibeGruppe(it), zahl(radio.inGruppe(it).size), art = MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
            }
            PodcastKennung.WURZEL -> podcasts.abos.value.map {
                // An empty image string yields no image URI, rather than parsing an empty string.
                Baum.ordnerEintrag(PodcastKennung.podcast(it.id), it.titel, zahl(podcasts.folgen(it.id).size), it.bild.takeIf(String::isNotEmpty)?.let(Uri::parse), MediaMetadata.MEDIA_TYPE_PODCAST)
            }
            else -> null
        }
    }

    /** Die Gruppen unter der Wurzel. */
    private fun oberste(): List<MediaItem> = listOf(
        Baum.ordnerEintrag(Baum.ZULETZT, "Weiter hören", zahl(weiterEintraege().size)),
        Baum.ordnerEintrag(Baum.TITEL, "Titel", zahl(bibliothek.alle().size), extras = Baum.darstellung(false)),
        Baum.ordnerEintrag(Baum.ALBEN, "Alben", zahl(bibliothek.alben().size), extras = Baum.darstellung(true)),
        Baum.ordnerEintrag(Baum.INTERPRETEN, "Interpreten", zahl(bibliothek.interpreten().size), extras = Baum.darstellung(false)),
        Baum.ordnerEintrag(Baum.ORDNER, "Ordner", zahl(bibliothek.ordner().size), extras = Baum.darstellung(false)),
        Baum.ordnerEintrag(Baum.LISTEN, "Listen", zahl(listen.alle().size), extras = Baum.darstellung(false)),
        Baum.ordnerEintrag(RadioKennung.WURZEL, Radio.NAME, zahl(radio.gruppen.size + 2), extras = Baum.darstellung(false)),
        Baum.ordnerEintrag(PodcastKennung.WURZEL, "Podcasts", zahl(podcasts.abos.value.size), extras = Baum.darstellung(true)),
    )

    /**
     * Each entry carries its index i in the context. imZusammenhang can then find the exact
     * position even when the same piece appears more than once.
     */
    private fun stueckeIn(z: String): List<MediaItem> =
        Zusammenhang.stuecke(z, bibliothek, listen, sortierungen).mapIndexed { i, s -> Baum.stueckEintrag(z, s, i) }

    /** Die Einträge zum Weiterhören, aus den aufbereiteten Verlaufseinträgen. */
    private fun weiterEintraege(): List<MediaItem> = eintraegeAufbereiten(verlauf.eintraege.value, 0).mapNotNull { zeile ->
        val z = zeile[0] as String
        // As read here, index 0 of a row is the context. Index 1 is a piece id, read as a Long,
        // for library contexts. Index 2 is a station or episode id. A podcast falls back to index
        // 1 when index 2 is null, and rows that resolve to nothing are dropped.
        when (Zusammenhang.art(z)) {
            Zusammenhang.PODCAST -> (zeile[2] ?: zeile[1])?.let {
                aufloesen(MediaItem.Builder().setMediaId(PodcastKennung.folge(Zusammenhang.podcastVon(z), it as String)).build())
            }
            Zusammenhang.RADIO -> radio.sender(zeile[2] as String)?.let { radio.eintrag(it, Zusammenhang.gruppeVonRadio(z)) }
            else -> bibliothek.stueck(zeile[1] as Long)?.let {
                Baum.stueckEintrag(z, it, weiter = true, unterzeile = Zusammenhang.beschreibe(z, bibliothek, listen))
            }
        }
    }

    /** Schlaftimer und Automix in den Sitzungsextras und Knöpfen. */
    private fun meldeZustand() {
        // Controllers read the timer plan, the Automix switch and the piece being mixed in from
        // these extras. The whole bundle is replaced on every call.
        sitzung.setSessionExtras(
            Einschlafen.extras(schlafPlan).apply {
                putBoolean(Automix.EXTRA_AN, regie.an)
                putLong(Automix.EXTRA_MISCHT_B, mischtB)
            },
        )
        // The icon of each button reflects whether its function is on, so every state change must
        // call this again.
        sitzung.setMediaButtonPreferences(
            listOf(
                knopf("Schlaftimer", BEFEHL_SCHLAF, if (schlafPlan == SchlafPlan.Aus) R.drawable.ic_schlaf else R.drawable.ic_schlaf_an),
                knopf("Automix", BEFEHL_AUTOMIX, if (regie.an) R.drawable.ic_automix_an else R.drawable.ic_automix),
            ),
        )
    }

    /** Was die Senke beim Mischen meldet. */
    private fun beiMischung(e: AutomixSenke.Ereignis) {
        // This runs on the main thread, because the sink's events are posted through the main
        // handler.
        when (e) {
            AutomixSenke.Ereignis.BEGONNEN -> {
                // If regie does not know the running window, -1 is published, the same value as
                // when no mix is running.
                mischtB = regie.stueckBFuer(senke.laufendesFenster) ?: -1L
                regie.uebergangsBilder(senke.laufendesFenster)?.let(titelbilder::uebergangBeginnt)
            }
            AutomixSenke.Ereignis.FERTIG, AutomixSenke.Ereignis.ABGEBROCHEN -> {
                // Both a finished mix and an aborted one clear the mix state and the transition
                // cover in the same way.
                mischtB = -1L
                regie.vergissFertiges()
                titelbilder.uebergangVorbei()
            }
            AutomixSenke.Ereignis.ABWEICHUNG, AutomixSenke.Ereignis.VERPASST -> {
                // Material that no longer fits is discarded, and the queue is replanned from the
                // current position.
                regie.verwirfBereitgelegtes("Hauptstrom passte nicht zum Übergang")
                aktualisiereAutomix()
            }
            AutomixSenke.Ereignis.KAPUTT -> {
                // Once the sink reports itself broken, regie is marked defective before
                // replanning.
                regie.defekt = true
                aktualisiereAutomix()
            }
        }
        // Every event republishes the extras, so the mixing state shown to controllers follows
        // each change.
        meldeZustand()
    }

    /**
     * Plant die Übergänge der Warteschlange neu; das laufende Stück behält seine Schnitte, damit
     * es weiterspielt.
     */
    fun aktualisiereAutomix() {
        // An empty queue or no current item leaves everything unchanged.
        val jetzt = spieler.currentMediaItemIndex
        if (jetzt < 0 || spieler.mediaItemCount == 0) return
        val alt = (0 until spieler.mediaItemCount).map(spieler::getMediaItemAt)
        val schnitt = alt[jetzt].clippingConfiguration
        // The current item's clip start and end are pinned so the playing piece is not cut
        // differently under the listener. The start point is converted from ms to µs; for example,
        // 12 345 ms becomes 12 345 000 µs.
        val neu = regie.planeSchnitte(
            alt,
            festAnfang = mapOf(jetzt to schnitt.startPositionUs),
            festEnde = mapOf(jetzt to schnitt.endPositionUs),
            behalteNach = jetzt,
            startStelleUs = jetzt to spieler.currentPosition * 1000,
        )
        // This assumes planeSchnitte returns the items in the same order and count as alt. Only
        // items whose clipping differs are replaced.
        neu.forEachIndexed { i, item ->
            if (item.clippingConfiguration != alt[i].clippingConfiguration) spieler.replaceMediaItem(i, item)
        }
        // After replacing items, regie re-checks the queue through pruefe.
        regie.pruefe()
    }

    /** Schaltet den Automix um und merkt sich die Wahl. */
    private fun schalteAutomix(an: Boolean) {
        // The flag is set before planning, so aktualisiereAutomix and the cover images already see
        // the new choice. apply() writes the preference in the background.
        regie.an = an
        getSharedPreferences(ABLAGE, MODE_PRIVATE).edit().putBoolean(Automix.PREF_AN, an).apply()
        protokoll.schreib(if (an) "Automix an" else "Automix aus")
        aktualisiereAutomix()
        titelbilder.umgeschaltet()
        meldeZustand()
    }

    /** Mixmarken der Stücke laden und die Übergänge schneiden, bevor die Einträge gesetzt werden. */
    internal fun geschnitten(liste: MediaItemsWithStartPosition): MediaItemsWithStartPosition {
        // Mix markers are loaded for the pieces in the list before cutting, so planeSchnitte can
        // use them. Ids that are not pieces, or whose piece is gone, are skipped.
        mixmarken.lade(liste.mediaItems.mapNotNull { Baum.stueckAus(it.mediaId)?.let { v -> bibliothek.stueck(v.nummer) } })
        // A negative start such as C.TIME_UNSET becomes 0. For example, start index 2 at 1500 ms
        // becomes (2, 1 500 000 µs).
        val start = liste.startIndex to liste.startPositionMs.coerceAtLeast(0) * 1000
        // The start index and the start position in ms are passed on unchanged; only the items are
        // replaced by their cut versions.
        return MediaItemsWithStartPosition(regie.planeSchnitte(liste.mediaItems, startStelleUs = start), liste.startIndex, liste.startPositionMs)
    }

    /** Merkt die Stelle der laufenden Folge. */
    private fun merkeFolge() {
        // Anything other than an episode returns at once. An unknown duration, which is negative,
        // is stored as 0.
        val (_, folgeId) = PodcastKennung.folgeAus(spieler.currentMediaItem?.mediaId.orEmpty()) ?: return
        podcasts.merke(folgeId, spieler.currentPosition, spieler.duration.coerceAtLeast(0))
    }

    /** Merkt im Verlauf, wo im Zusammenhang gerade gespielt wird. */
    private fun merkeVerlauf() {
        val id = spieler.currentMediaItem?.mediaId ?: return
        val stelle = spieler.currentPosition
        // For a piece, the stored position is its index inside the context when the id carries
        // one. Otherwise it is the current queue index.
        Baum.stueckAus(id)?.let { v ->
            val s = bibliothek.stueck(v.nummer) ?: return
            verlauf.merke(v.zusammenhang, s.id, s.pfad, v.stelle ?: spieler.currentMediaItemIndex, stelle)
            // The early return keeps a piece id from also being checked as a station or an
            // episode.
            return
        }
        // Stations are stored at position 0 with no piece id; episodes keep their position in ms.
        RadioKennung.senderAus(id)?.let { (gruppe, senderId) -> verlauf.merke(Zusammenhang.radio(gruppe), 0, senderId, 0, 0) }
        PodcastKennung.folgeAus(id)?.let { (podcastId, folgeId) -> verlauf.merke(Zusammenhang.podcast(podcastId), 0, folgeId, 0, stelle) }
    }

    /**
     * This is called on STATE_ENDED and marks a running episode as heard; for any other item it
     * does nothing.
     */
    private fun folgeAmEnde() {
        val (_, folgeId) = PodcastKennung.folgeAus(spieler.currentMediaItem?.mediaId.orEmpty()) ?: return
        podcasts.markiereGehoert(folgeId)
    }

    /** Folgen in der Warteschlange spielen von ihrer geladenen Datei, sobald es eine gibt (außer der laufenden). */
    fun tauscheFolgenAdressen() {
        for (i in 0 until spieler.mediaItemCount) {
            // The current item is skipped, because replacing it would disturb the episode that is
            // playing; it is handled the next time it is not current.
            if (i == spieler.currentMediaItemIndex) continue
            val alt = spieler.getMediaItemAt(i)
            if (!PodcastKennung.istFolge(alt.mediaId)) continue
            val neu = aufloesen(alt) ?: continue
            // An item is replaced only when its URI changed, such as from the remote address to a
            // downloaded file.
            if (neu.localConfiguration?.uri != alt.localConfiguration?.uri) spieler.replaceMediaItem(i, neu)
        }
    }

    /**
     * Every controller gets the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = sitzung

    override fun onDestroy() {
        // The scope is cancelled first, so no loop or collector touches regie, titelbilder or the
        // player while they are being released. The session is released before the player it
        // wraps.
        umfang.cancel()
        regie.beende()
        titelbilder.beende()
        schlaftimer.aus()
        sitzung.release()
        spieler.release()
        super.onDestroy()
    }

    /** Ein Knopf für Benachrichtigung und Auto; sein Bild zeigt, ob die Funktion läuft. */
    private fun knopf(name: String, befehl: SessionCommand, bild: Int): CommandButton =
        CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setCustomIconResId(bild)
            .setDisplayName(name)
            .setSessionCommand(befehl)
            .build()

    /** Beendet die Wiedergabe; bis zum nächsten Abspielen wecken Medientasten die App nicht. */
    private fun beende() {
        // The timer is switched off first so it cannot act on the emptied queue. Clearing the
        // items also leaves nothing to resume until new items are set.
        schlaftimer.aus()
        spieler.stop()
        spieler.clearMediaItems()
        Medientasten.setzeBeendet(this, true)
        protokoll.schreib("Wiedergabe beendet")
    }

    /** Nach einem ausdrücklichen Stopp wird nichts mehr neu verbunden. */
    fun keineNeuverbindung() {
        // A job that has already run is cancelled without effect; afterwards, the field no longer
        // reports a pending reconnect.
        neuverbindung?.cancel()
        neuverbindung = null
    }

    /** Ein einzelner Eintrag zum Abspielen, oder null, wenn es ihn nicht (mehr) gibt. */
    private fun aufloesen(item: MediaItem): MediaItem? {
        // An episode plays from its downloaded file when podcasts.datei returns one, and from its
        // audio URL otherwise. It resolves to null if the podcast or the episode no longer exists.
        PodcastKennung.folgeAus(item.mediaId)?.let { (podcastId, folgeId) ->
            val p = podcasts.podcast(podcastId) ?: return null
            val f = podcasts.folgen(podcastId).firstOrNull { it.id == folgeId } ?: return null
            return MediaItem.Builder()
                .setMediaId(item.mediaId)
                .setUri(podcasts.datei(f)?.let(Uri::fromFile) ?: Uri.parse(f.audio))
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(f.titel)
                        .setArtist(p.titel)
                        .setIsBrowsable(false)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                        .build(),
                )
                .build()
        }
        // Each time a station is resolved for playback, it is also recorded as played.
        RadioKennung.senderAus(item.mediaId)?.let { (gruppe, id) ->
            val s = radio.sender(id) ?: return null
            radio.gespielt(s)
            return radio.eintrag(s, gruppe)
        }
        // For a piece, the context and the index stored in the id are kept, so the entry still
        // points into the same context.
        val verweis = Baum.stueckAus(item.mediaId) ?: return null
        val s = bibliothek.stueck(verweis.nummer) ?: return null
        return Baum.stueckEintrag(verweis.zusammenhang, s, verweis.stelle)
    }

    /** Die ganze Liste des Zusammenhangs, beginnend beim verlangten Stück. */
    private fun imZusammenhang(item: MediaItem, startPositionMs: Long): MediaItemsWithStartPosition? {
        val verweis = Baum.stueckAus(item.mediaId) ?: return null
        val z = verweis.zusammenhang
        val liste = Zusammenhang.stuecke(z, bibliothek, listen, sortierungen)
        // The stored index is used only if that slot still holds the same piece. Otherwise the
        // first occurrence is used, or -1 if the piece is gone. For example, if the stored index 5
        // now holds another piece and the piece sits at 4, then k is 4.
        val k = verweis.stelle?.takeIf { liste.getOrNull(it)?.id == verweis.nummer }
            ?: liste.indexOfFirst { it.id == verweis.nummer }
        // „Weiter“ setzt dort fort, wo der Verlauf dieses Stück im Zusammenhang gemerkt hat.
        val ab = if (!verweis.weiter) startPositionMs else verlauf.eintraege.value
            .firstOrNull { it.zusammenhang == z && it.stueckId == verweis.nummer }?.positionMs ?: startPositionMs
        // A piece that is no longer in its context plays alone, if it can still be resolved.
        if (k < 0) return aufloesen(item)?.let { MediaItemsWithStartPosition(listOf(it), 0, ab) }
        return MediaItemsWithStartPosition(
            liste.mapIndexed { i, s -> Baum.stueckEintrag(z, s, i) }, k, ab,
        )
    }

    private companion object {
        /**
         * NEUVERBINDUNG_MS is the pause before a failed station is prepared again, and
         * FOLGE_MERKEN_MS is the tick of the progress loop. ABLAGE names the SharedPreferences
         * file that holds the Automix switch.
         */
        const val NEUVERBINDUNG_MS = 3_000L
        const val FOLGE_MERKEN_MS = 2_000L
        const val ABLAGE = "wiedergabe"
    }

    private inner class Rueckruf : MediaLibrarySession.Callback {
        /**
         * Every controller is accepted and logged. On top of the default session and library
         * commands, it may send the four custom commands.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            protokoll.schreib("Verbunden: ${Protokoll.wer(controller.packageName, packageName)}")
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
                        .add(BEFEHL_SCHLAF).add(BEFEHL_BEENDEN).add(BEFEHL_AUTOMIX).add(BEFEHL_MESSUNG).build(),
                )
                .build()
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // The browser's root-children limit is stored for later MEHR requests, with 0 if none
            // was given. It is also encoded in the root id, or left out when it is 0.
            grenze = params?.extras?.getInt(MediaConstants.EXTRAS_KEY_ROOT_CHILDREN_LIMIT, 0) ?: 0
            val wurzel = Baum.ordnerEintrag(Baum.wurzelId(grenze.takeIf { it > 0 }), getString(R.string.app_name))
            return Futures.immediateFuture(LibraryResult.ofItem(wurzel, LibraryParams.Builder().setExtras(Baum.darstellung(false)).build()))
        }

        override fun onSubscribe(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            // This set is not counted per browser, so one unsubscribe removes the node for all
            // browsers.
            abonniert += parentId
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onUnsubscribe(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
        ): ListenableFuture<LibraryResult<Void>> {
            abonniert -= parentId
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // A page is cut from the full list by seite. A null list, meaning an unknown node,
            // becomes ERROR_BAD_VALUE.
            fun ergebnis(liste: List<MediaItem>?) = liste?.let { LibraryResult.ofItemList(seite(it, page, pageSize), params) }
                ?: LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
            // Eigene Listen lädt listeLaden im Hintergrund.
            val liste = Baum.gruppeAus(parentId)?.takeIf { it.first == "liste" }?.second
                ?: return Futures.immediateFuture(ergebnis(kinder(parentId)))
            // Playlists are loaded in a coroutine on the service's scope, and the future is
            // completed when loading ends. The browser waits on the returned future until then.
            val antwort = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            umfang.launch {
                val z = Zusammenhang.liste(liste)
                antwort.set(ergebnis(listeLaden(this@Musikdienst, liste).mapIndexed { i, s -> Baum.stueckEintrag(z, s, i) }))
            }
            return antwort
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> {
            // Only the hit count is reported here. onGetSearchResult runs the same search again to
            // return the items.
            session.notifySearchResultChanged(browser, query, bibliothek.suche(query).size, params)
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Hits get a search context, so playing one expands to the whole hit list in its
            // order.
            val z = Zusammenhang.suche(query)
            val treffer = bibliothek.suche(query).mapIndexed { i, s -> Baum.stueckEintrag(z, s, i) }
            return Futures.immediateFuture(LibraryResult.ofItemList(seite(treffer, page, pageSize), params))
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // The measurement runs only in builds with MESSUNG. In other builds, this command
            // falls through to the later checks and finally to super.
            if (customCommand.customAction == BEFEHL_MESSUNG.customAction && BuildConfig.MESSUNG) {
                umfang.launch { messlaufStarten() }
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            if (customCommand.customAction == BEFEHL_AUTOMIX.customAction) {
                schalteAutomix(!regie.an)
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            if (customCommand.customAction == BEFEHL_BEENDEN.customAction) {
                beende()
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            // Any action not handled above is passed to the default handling.
            if (customCommand.customAction != BEFEHL_SCHLAF.customAction) return super.onCustomCommand(session, controller, customCommand, args)
            // Ohne Minuten (der Knopf) geht der Timer eine Stufe weiter.
            if (!args.containsKey(Einschlafen.ARG_MINUTEN)) {
                schlaftimer.reihum()
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            // An invalid number of minutes is answered with ERROR_BAD_VALUE.
            val ok = schlaftimer.stelle(args.getInt(Einschlafen.ARG_MINUTEN))
            return Futures.immediateFuture(SessionResult(if (ok) SessionResult.RESULT_SUCCESS else SessionError.ERROR_BAD_VALUE))
        }

        // Medientasten, während der Dienst läuft; was der Tastenempfaenger schon geprüft hat, geht durch.
        override fun onMediaButtonEvent(session: MediaSession, controllerInfo: MediaSession.ControllerInfo, intent: Intent): Boolean {
            val taste = Medientasten.taste(intent)
            // Returning false hands the event to Media3. Keys already checked by the receiver pass
            // through unexamined, and anything other than key-down is also passed on.
            if (intent.getBooleanExtra(Medientasten.GEPRUEFT, false) || taste?.action != KeyEvent.ACTION_DOWN) return false
            // A pending reconnect counts as running, so a key during the pause before a station
            // reconnects is treated like one during playback.
            val laeuft = Medientasten.laeuft(spieler.playWhenReady, spieler.playbackState, neuverbindung?.isActive == true)
            val nicht = when {
                Medientasten.ignorieren(taste.keyCode, laeuft, Medientasten.duerfenStarten(this@Musikdienst)) -> "Start per Kopfhörer ist aus"
                Medientasten.nachgeschoben(taste.keyCode, SystemClock.elapsedRealtime() - angehalten) -> "kurz nach einer Pause"
                else -> null
            }
            protokoll.schreib(
                "Medientaste \u201e${Medientasten.name(taste.keyCode)}\u201c von ${Protokoll.wer(controllerInfo.packageName, packageName)}, " +
                    "App lief \u2192 ${if (nicht == null) "ausgeführt" else "nicht beachtet ($nicht)"}",
            )
            // Eine nicht beachtete Taste ist damit erledigt; sonst handelt Media3 sie ab.
            return nicht != null
        }

        // Eine Medientaste bei leerer Warteschlange (etwa nach dem Tastenempfaenger) setzt den Verlauf fort.
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaItemsWithStartPosition> {
            // History entries are tried in order, and the first that can still be continued wins.
            // If none can, the returned future fails.
            val weiter = verlauf.eintraege.value.firstNotNullOfOrNull {
                Zusammenhang.weiter(it, bibliothek, listen, radio, podcasts, sortierungen)
            } ?: return Futures.immediateFailedFuture(UnsupportedOperationException("nichts zum Fortsetzen"))
            // Going through onSetMediaItems lets a single piece expand to its full context, with
            // cuts, just as when it is chosen in a browser.
            return onSetMediaItems(mediaSession, controller, mutableListOf(weiterEintrag(weiter, radio)), 0, C.TIME_UNSET)
        }

        /**
         * Items that cannot be resolved are left out; they are not reported as an error.
         */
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
            // An unset start position becomes 0, so the code below can treat it as a number.
            val start = if (startPositionMs == C.TIME_UNSET) 0 else startPositionMs
            val einzeln = mediaItems.singleOrNull()
            // A single piece id expands to its context. Anything else continues below: several
            // items, an episode or a station.
            einzeln?.let { imZusammenhang(it, start) }?.let { return Futures.immediateFuture(geschnitten(it)) }
            // Eine Folge geht dort weiter, wo sie zuletzt war, außer sie ist schon gehört.
            PodcastKennung.folgeAus(einzeln?.mediaId.orEmpty())?.let { (_, folgeId) ->
                val item = aufloesen(einzeln!!) ?: return@let
                // An episode already heard, or one with no stored progress, starts at the
                // requested position.
                val ab = podcasts.fortschritt(folgeId)?.takeIf { !it.gehoert }?.positionMs ?: start
                return Futures.immediateFuture(MediaItemsWithStartPosition(listOf(item), 0, ab))
            }
            // Everything else, including several items, goes to the default handling with the
            // normalized start.
            return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, start)
        }
    }
}
