/*
 * Keeps the artwork of the playing item and the next two in the ExoPlayer list in line with
 * automix state, and lays temporary transition metadata over the incoming item during a crossfade.
 * aktualisiere computes a target image per item on a single-slot IO dispatcher and writes it
 * through setzeBild, which records it in soll. nachsehen later restores wanted images where the
 * player still shows the library original. uebergangBeginnt stores the item's original metadata,
 * lays the first and then the second transition image over it, and stelleWiederHer puts the
 * original back and starts a fresh round. Every write goes through setzeAngaben, whose setzt flag
 * makes aktualisiere and nachsehen return early while a replacement is running.
 */
package de.mireria.musik

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.min

/**
 * Setzt die Titelbilder der nächsten Stücke in der Wiedergabeliste.
 *
 * Im Automix bekommen Stücke mit geplantem Übergang ein eigens gemaltes Bild mit den
 * Angaben zum Übergang, sonst das Albumbild oder, wenn keines da ist, das Logo.
 *
 * Während eines Übergangs liegen vorübergehend eigene Angaben über dem Stück.
 */
class Titelbilder(
    private val context: Context,
    private val spieler: ExoPlayer,
    private val bibliothek: Bibliothek,
    private val mixmarken: Mixmarken,
    private val bereich: CoroutineScope,
    /** Ob der Automix an ist. */
    private val automixAn: () -> Boolean,
    /** Je Listenindex: ob der Übergang davor und der danach geplant ist. */
    private val geplant: (index: Int) -> Pair<Boolean, Boolean>,
) {
    /** Was wir auf den Stücken stehen sehen wollen: mediaId → Titelbild-Adresse, höchstens 200 Einträge. */
    private val soll = object : LinkedHashMap<String, Uri>() {
        // The map keeps insertion order, so once a put makes it 201 entries long, the entry
        // inserted longest ago is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Uri>?): Boolean = size > 200
    }
    /**
     * The running recomputation round; cancelled when a new round starts or the service ends.
     */
    private var arbeit: Job? = null
    /**
     * True only while replaceMediaItem runs, so any aktualisiere or nachsehen reached during that
     * call returns without starting another round.
     */
    private var setzt = false

    // Während eines Übergangs: das überschriebene Stück mit seinen ursprünglichen Angaben,
    // und die Angaben, die gerade darüber liegen.
    private var ueberschrieben: Pair<String, MediaMetadata>? = null
    /**
     * nachsehen compares this subtitle with the player's item to detect that the overlay was lost.
     */
    private var ueberschreibung: MediaMetadata? = null

    // Wieviele Bilder je Stück nicht gelingen: ab zwei Fehlschlägen bleibt es beim normalen Bild.
    private val fehlschlaege = HashMap<Long, Int>()
    /**
     * At most one image is rendered at a time, and fehlschlaege, touched only from zielBild on
     * this dispatcher, is never updated concurrently.
     */
    private val maler: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * One handler serves both the delayed second-image swap and the delayed restore, so
     * removeCallbacksAndMessages(null) cancels whichever is pending.
     */
    private val takt = Handler(Looper.getMainLooper())

    init {
        // Alte Bilder wegräumen, damit der Speicher nicht voll läuft.
        bereich.launch(Dispatchers.IO) {
            // Each cleanup is wrapped on its own, so a failure in one does not skip the other.
            runCatching { Titelbild.aufraeumen(context) }
            runCatching { Huelle.aufraeumen(context) }
        }
    }

    /**
     * Richtet die Bilder des laufenden und der nächsten beiden Stücke nach dem Spielstand.
     */
    fun aktualisiere() {
        if (setzt) return
        // Die alte Rechnung gilt nicht mehr, sobald neu gedacht wurde.
        arbeit?.cancel()
        // Read once before launching, so every item in the round uses the same automix state.
        val wollten = automixAn()
        arbeit = bereich.launch {
            val liste = spieler.mediaItemCount
            val jetzt = spieler.currentMediaItemIndex
            // An empty list, or a current index outside it, ends the round with nothing changed.
            if (liste == 0 || jetzt !in 0 until liste) return@launch

            // Das laufende Stück und die zwei danach.
            val jetztGeplant = (jetzt until min(liste, jetzt + 3)).map { i -> spieler.getMediaItemAt(i) to geplant(i) }

            for ((element, plan) in jetztGeplant) {
                // Abgebrochen, während wir rechneten: dann gilt die neue Runde, nicht diese.
                if (!isActive) return@launch
                // Darüber liegt gerade ein Übergang; stelleWiederHer() stößt die Runde danach neu an.
                if (element.mediaId == ueberschrieben?.first) continue

                // Any exception or null from rendering skips just this item; the other items of
                // the round still get their images.
                val ziel = withContext(maler) { runCatching { zielBild(element, wollten, plan) }.getOrNull() } ?: continue
                // Cancellation is checked again after the suspension, so a round that was
                // superseded during rendering writes nothing.
                if (!isActive) return@launch
                setzeBild(element.mediaId, ziel)
            }
        }
    }

    /** Welches Bild dieses Stück jetzt bekommt: im Automix eines eigens für den Übergang, sonst das normale. */
    private fun zielBild(element: MediaItem, wollten: Boolean, plan: Pair<Boolean, Boolean>): Uri? {
        // A mediaId that does not map to a library track yields null, and aktualisiere then skips
        // that item.
        val adresse = Baum.stueckAus(element.mediaId) ?: return null
        val stueck = bibliothek.stueck(adresse.nummer) ?: return null
        // Das normale Bild: das des Albums, das Logo nur, wenn dort keines ist.
        val normal = if (albumbildDa(stueck)) stueck.bildUri else Titelbild.loge()
        // One planned side, before or after, is enough for a transition image.
        val einBild = plan.first || plan.second

        // Ausserhalb des Mixes oder ohne geplanten Übergang: das normale Bild.
        if (!wollten || !einBild) {
            return normal
        }

        // Ohne Eintrag im Mix oder ohne Fingerabdruck gibt es kein eigenes Bild.
        val eintrag = mixmarken.eintrag(stueck) ?: return normal
        val fingerabdruck = eintrag.titel.tags.fingerabdruck ?: return normal

        // Zweimal gescheitert: nicht wieder versuchen.
        if ((fehlschlaege[stueck.id] ?: 0) >= 2) return normal

        // A null result counts as a failure; after two, the count reaches 2 and later calls return
        // the normal image without trying again.
        val huelle = Huelle.berechne(context, stueck, fingerabdruck)
        if (huelle == null) {
            fehlschlaege[stueck.id] = (fehlschlaege[stueck.id] ?: 0) + 1
            return normal
        }
        return Titelbild.titel(context, stueck.id, huelle, angaben(stueck, eintrag, plan))
    }

    /**
     * Hat das Album des Stücks ein Bild? Die Datei wird nur geöffnet und gleich wieder
     * geschlossen. Das Ergebnis wird je Album gemerkt.
     */
    private fun albumbildDa(stueck: Stueck): Boolean {
        // Results are cached per album, so later tracks of the same album skip the file open.
        val bekannt = synchronized(albumbilder) { albumbilder[stueck.albumId] }
        if (bekannt != null) return bekannt
        // A null descriptor or any exception counts as no image, and that false is cached as well.
        val da = runCatching { context.contentResolver.openFileDescriptor(stueck.bildUri, "r")?.use { true } ?: false }.getOrDefault(false)
        synchronized(albumbilder) { albumbilder[stueck.albumId] = da }
        return da
    }

    private val albumbilder = HashMap<Long, Boolean>()

    private fun angaben(stueck: Stueck, eintrag: Mixmarken.Eintrag, plan: Pair<Boolean, Boolean>): Titelbild.TitelAngaben {
        val titel = eintrag.titel
        val mix = mixmarken.imMix(eintrag)
        val platz = titel.platz
        // Die Nachbarn im Mix: die Plätze direkt davor und danach.
        val vorherige = platz?.let { p -> mix.firstOrNull { it.titel.platz == p - 1 } }
        val nachherige = platz?.let { p -> mix.firstOrNull { it.titel.platz == p + 1 } }
        // The incoming side uses transition index platz − 1 and the outgoing side uses platz, each
        // filled only when plan marks that side as planned.
        return Titelbild.TitelAngaben(
            titel.dauerS,
            // Der Übergang vom vorigen Titel her und der zum nächsten hin.
            if (plan.first && vorherige != null && platz != null) angabenBereich(titel, platz - 1) else null,
            if (plan.first) vorherige?.stueck?.kuenstlerOderUnbekannt else null,
            if (plan.second && nachherige != null && platz != null) angabenBereich(titel, platz) else null,
            if (plan.second) nachherige?.stueck?.kuenstlerOderUnbekannt else null,
            titel.tags.bpm,
            platz,
            mix.size,
            stueck.ordner.substringAfterLast('/').takeIf(String::isNotBlank),
        )
    }

    /**
     * Der Zeitbereich des Übergangs an Stelle [j], geholt über den Satz des Planers.
     */
    private fun angabenBereich(titel: UebergangsPlaner.Titel, j: Int): Pair<Double, Double>? {
        val satz = UebergangsPlaner.satz(titel, j)
        // Fehlt Anfang oder Ende, oder ist der Bereich leer, gibt es keinen Bereich.
        val ab = satz[2] ?: satz[1] ?: return null
        val bis = satz[3] ?: satz[4] ?: return null
        // Equal or reversed bounds produce no range.
        return if (bis > ab) ab to bis else null
    }

    /** Wo das Stück mit dieser Adresse in der Liste liegt. Zuerst rund um das Laufende gesucht. */
    private fun index(mediaId: String): Int? {
        val jetzt = spieler.currentMediaItemIndex
        // The current item, the next two and the previous one are checked first; candidates
        // outside the list are skipped before the full scan.
        for (i in listOf(jetzt, jetzt + 1, jetzt + 2, jetzt - 1)) {
            if (i in 0 until spieler.mediaItemCount && spieler.getMediaItemAt(i).mediaId == mediaId) return i
        }
        return (0 until spieler.mediaItemCount).firstOrNull { spieler.getMediaItemAt(it).mediaId == mediaId }
    }

    /** Das Bild dieses Stücks setzen, falls es in der Liste liegt - und als "gewollt" merken. */
    private fun setzeBild(mediaId: String, ziel: Uri) {
        // Wieder ans Ende, damit die Grenze zuerst die ältesten Einträge verdrängt.
        soll.remove(mediaId)
        soll[mediaId] = ziel
        // The wanted image is still recorded above, so nachsehen can apply it once the overlay is
        // gone.
        if (mediaId == ueberschrieben?.first) {
            // Darüber liegt gerade ein Übergang; das Bild kommt nach stelleWiederHer().
            return
        }

        val i = index(mediaId) ?: return
        val element = spieler.getMediaItemAt(i)
        // Skips the replaceMediaItem call when the artwork is already correct.
        if (element.mediaMetadata.artworkUri == ziel) return

        val meta = element.mediaMetadata.buildUpon().setArtworkUri(ziel).build()
        setzeAngaben(i, meta)
    }

    private fun setzeAngaben(i: Int, meta: MediaMetadata) {
        val element = spieler.getMediaItemAt(i)
        // The finally block clears the flag even if the replacement throws, so the guards never
        // stay stuck.
        setzt = true
        try {
            spieler.replaceMediaItem(i, element.buildUpon().setMediaMetadata(meta).build())
        } finally {
            setzt = false
        }
    }

    /** Der Mix wurde an- oder abgeschaltet: alles neu bedenken. */
    fun umgeschaltet() {
        // Clears wanted images from the previous mode, so nachsehen cannot bring them back.
        soll.clear()
        aktualisiere()
    }

    /**
     * Prüft, was auf dem laufenden und den nächsten beiden Stücken tatsächlich steht,
     * und stellt nach, wo es vom Gewollten abweicht.
     */
    fun nachsehen() {
        if (setzt) return
        val jetzt = spieler.currentMediaItemIndex
        for (i in jetzt until min(spieler.mediaItemCount, jetzt + 3)) {
            // A negative current index has no item, so those slots are skipped.
            if (i < 0) continue
            val element = spieler.getMediaItemAt(i)
            // A wanted image is reapplied only where the artwork still equals the library
            // original; artwork set some other way is left alone.
            val bild = element.mediaMetadata.artworkUri

            if (ueberschrieben?.first == element.mediaId) {
                // Während des Übergangs: die Überschreibung wiederherstellen, falls ihr Untertitel fehlt.
                val ueberschreibungJetzt = ueberschreibung
                val im = element.mediaMetadata.subtitle
                // During a transition, the overlay is reapplied whenever the player's subtitle no
                // longer matches it.
                if (ueberschreibungJetzt != null && im != ueberschreibungJetzt.subtitle) setzeAngaben(i, ueberschreibungJetzt)
                continue
            }

            // Nur ersetzen, wo noch das ursprüngliche Bild steht.
            soll[element.mediaId]?.let { gewollt ->
                if (bild != gewollt && bild == ausgangsbild(element)) setzeAngaben(i, element.mediaMetadata.buildUpon().setArtworkUri(gewollt).build())
            }
        }
    }

    /** Das ursprüngliche Bild des Stücks aus der Bibliothek. */
    private fun ausgangsbild(element: MediaItem): Uri? {
        val adresse = Baum.stueckAus(element.mediaId) ?: return null
        return bibliothek.stueck(adresse.nummer)?.bildUri
    }

    /** Das Überblenden beginnt: das erste Bild liegt über dem kommenden Stück. */
    fun uebergangBeginnt(b: UebergangsBilder) {
        // Ein noch wartender Wechsel von einem früheren Übergang darf nicht in diesen hinein;
        // dessen Angaben stellt stelleWiederHer() zurück.
        takt.removeCallbacksAndMessages(null)
        // Any earlier overlay is put back before this one begins, so at most one item is overlaid
        // at a time.
        stelleWiederHer()

        // Das kommende Stück ist das laufende oder das nächste.
        val im = (spieler.currentMediaItemIndex..spieler.currentMediaItemIndex + 1).firstOrNull { i ->
            i in 0 until spieler.mediaItemCount && Baum.stueckAus(spieler.getMediaItemAt(i).mediaId)?.nummer == b.stueckB
        } ?: return

        val element = spieler.getMediaItemAt(im)
        // Keeps the untouched metadata, which stelleWiederHer writes back later.
        ueberschrieben = element.mediaId to element.mediaMetadata
        // The transition text replaces both the subtitle and the artist while the overlay lasts.
        val verlauf = "${b.nameA} → ${b.nameB}"
        val erste = element.mediaMetadata.buildUpon()
            .setArtworkUri(b.bild1)
            .setSubtitle(verlauf)
            .setArtist(verlauf)
            .build()
        ueberschreibung = erste
        setzeAngaben(im, erste)

        // Nach der halben Dauer das zweite Bild.
        takt.postDelayed({
            // If the overlay was already restored, nothing happens; the index is looked up again
            // because the list may have changed.
            val (id, _) = ueberschrieben ?: return@postDelayed
            val i = index(id) ?: return@postDelayed
            val zweite = erste.buildUpon().setArtworkUri(b.bild2).build()
            ueberschreibung = zweite
            // With dauerMs = 8000, this swap runs 4000 ms after the start.
            setzeAngaben(i, zweite)
        }, b.dauerMs / 2)
    }

    /**
     * Der Übergang ist vorbei: die ursprünglichen Angaben kehren zurück, sofort oder
     * nach [nachMs] Millisekunden.
     */
    fun uebergangVorbei(nachMs: Long = 0L) {
        // Cancels a pending second-image swap, so it cannot land after the restore.
        takt.removeCallbacksAndMessages(null)
        if (ueberschrieben == null) return
        if (nachMs > 0) {
            // The restore is scheduled on the same handler, so a new uebergangBeginnt or beende
            // cancels it.
            takt.postDelayed({ stelleWiederHer() }, nachMs)
        } else {
            stelleWiederHer()
        }
    }

    private fun stelleWiederHer() {
        val (id, meta) = ueberschrieben ?: return
        // The state is cleared before the write, so it also ends when the item is no longer in the
        // list.
        ueberschrieben = null
        ueberschreibung = null
        val i = index(id) ?: return
        setzeAngaben(i, meta)
        // Starts a fresh round, because aktualisiere skipped the overlaid item.
        aktualisiere()
    }

    /** Der Dienst endet. */
    fun beende() {
        // Drops pending swaps and restores along with the running round; any overlay already
        // written stays on the item.
        takt.removeCallbacksAndMessages(null)
        arbeit?.cancel()
    }
}
