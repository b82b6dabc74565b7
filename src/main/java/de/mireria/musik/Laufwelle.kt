/*
 * Reads the player's queue around the current item and turns it into a Lage: the previous, current
 * and next titles, plus a Mix for each transition that has a plan and is clipped to match it. Each
 * Titel links a queue item to its library piece and optional Mixmarken entry, and converts item
 * positions into song time. Mix maps between the time in B and the time in A across a transition.
 * pegel gives the crossfade volumes for the progress value that Mix.anteil returns. The colors and
 * constants are plain drawing settings.
 */
package de.mireria.musik

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

// Die Lage der Warteschlange: vorheriger, jetziger und nächster Titel samt
// der Übergänge dazwischen, sofern UebergangsPlaner einen Plan liefert und
// die Items genau nach diesem Plan geschnitten sind.

object Laufwelle {

    // Das Sichtfenster um die jetzige Stelle, in Sekunden.
    const val SICHTBAR_S = 12.0
    // Linienstärke.
    const val LINIE = 0.3f

    val cyan = Color(0xFF28DCFF)
    val violett = Color(0xFF965AFF)
    val magenta = Color(0xFFFF3CDC)
    val grund = Color(0xFF07070E)

    // Ein Titel der Warteschlange mit seinem Stück und, falls vorhanden,
    // seinem Mixmarken-Eintrag.
    class Titel(
        val index: Int,
        val item: MediaItem,
        val stueck: Stueck,
        val eintrag: Mixmarken.Eintrag?
    ) {
        val id: Long get() = stueck.id
        // Without an entry, v is 0 and sr is 44100.
        val v: Int get() = eintrag?.titel?.v(0) ?: 0
        val sr: Int get() = eintrag?.titel?.sr ?: 44100
        // musikzeit adds the clipped start to the position, and subtracts v/sr only when the item
        // is clipped. For example, startMs 2000, stelleMs 500, v 4410 and sr 44100 give 2.5 − 0.1
        // = 2.4 s.
        val startMs get() = item.clippingConfiguration.startPositionMs
        val endeUs get() = item.clippingConfiguration.endPositionUs
        // Stelle im geschnittenen Item (ms) → Zeit im Stück in Sekunden.
        fun musikzeit(stelleMs: Long): Double =
            (startMs + stelleMs) / 1000.0 -
                    if (startMs > 0) v.toDouble() / sr else 0.0
        // Ohne Eintrag gibt es keine Schläge.
        val schlaege: DoubleArray get() = eintrag?.titel?.schlaege ?: DoubleArray(0)
    }

    // Der Übergang von Titel a zu Titel b nach einem Plan.
    class Mix(val plan: UebergangsPlaner.Plan, a: Titel, b: Titel) {
        // Übergangsränder in Sekunden der jeweiligen Titelzeit.
        val a2 = (plan.nA0 - a.v).toDouble() / plan.sr
        /**
         * Each edge is a sample position from the plan, minus the title's v, divided by plan.sr.
         * For example, nA0 = 441000 with v 0 and sr 44100 gives a2 = 10.0. With a2 = 10, a3 = 14,
         * b2 = 0 and b3 = 4, aZeit(2) = 12 and anteil(2) = 0.5.
         */
        val a3 = (plan.nA3 - a.v).toDouble() / plan.sr
        /**
         * B's edges are measured against b.v, so each title keeps its own time base.
         */
        val b2 = (plan.nB0 - b.v).toDouble() / plan.sr
        val b3 = (plan.nB3 - b.v).toDouble() / plan.sr

        // Nur wahr, wenn A und B genau so geschnitten sind, wie der Plan es
        // vorsieht.
        val geschnitten =
            a.endeUs == plan.endeAUs && b.item.clippingConfiguration.startPositionUs == plan.startBUs

        // Zeit in A zu einer Zeit tB in B, linear zwischen den Rändern.
        fun aZeit(tB: Double): Double = a2 + (tB - b2) * (a3 - a2) / (b3 - b2)
        // Fortschritt des Übergangs: 0 bei b2, 1 ab b3.
        fun anteil(tB: Double): Double = ((tB - b2) / (b3 - b2)).coerceIn(0.0, 1.0)
    }

    // Die Lage um den jetzigen Titel. `rein`/`raus` sind nur gesetzt, wenn der
    // jeweilige Übergang geplant und geschnitten ist.
    class Lage(
        val vorher: Titel?,
        val jetzt: Titel,
        val danach: Titel?,
        val rein: Mix?,
        val raus: Mix?
    )

    // Die Lage der Warteschlange jetzt; null, wenn kein gültiger jetziger
    // Titel anliegt.
    fun lies(c: MediaController, bibliothek: Bibliothek, mixmarken: Mixmarken): Lage? {
        /**
         * This also covers an empty queue, where no index is in range.
         */
        if (c.currentMediaItemIndex !in 0 until c.mediaItemCount) return null
        val jetzt = liesTitel(c, mixmarken, bibliothek, c.currentMediaItemIndex) ?: return null
        // Danach folgt der Reihenfolge des Spielers; bei Wiederholung eines
        // einzelnen Titels gibt es keinen nächsten.
        val vorher = liesTitel(c, mixmarken, bibliothek, c.currentMediaItemIndex - 1)
        /**
         * With repeat-one, naechster is -1, so neither danach nor raus is built.
         */
        val wieder = c.repeatMode == Player.REPEAT_MODE_ONE
        val naechster = if (wieder) -1 else c.nextMediaItemIndex
        /**
         * The current index is excluded in case the player's next item is the same item.
         */
        val danach = naechster.takeIf { it != -1 && it != c.currentMediaItemIndex }
            ?.let { liesTitel(c, mixmarken, bibliothek, it) }
        // Ein Mix fehlt, wenn ein Titel ohne Eintrag anliegt, der Planer keinen
        // Plan liefert oder die Items nicht nach dem Plan geschnitten sind.
        fun liesMix(a: Titel?, b: Titel?): Mix? {
            // The early returns inside the arguments end the call as soon as either title has no
            // entry. A result that is not a Plan also gives null.
            val plan = UebergangsPlaner.planen(a?.eintrag?.titel ?: return null,
                b?.eintrag?.titel ?: return null) as? UebergangsPlaner.Plan ?: return null
            return Mix(plan, a, b).takeIf { it.geschnitten }
        }
        /**
         * rein always uses the item at index − 1. raus needs the next item to be directly after
         * the current one, so a shuffled or wrapped-around next item gets no raus.
         */
        return Lage(vorher, jetzt, danach,
            rein = liesMix(vorher, jetzt),
            raus = if (naechster != -1 && naechster == c.currentMediaItemIndex + 1)
                liesMix(jetzt, danach) else null)
    }

    // Der Titel an Stelle k der Warteschlange, über die Media-ID aufgelöst zum
    // Stück der Bibliothek.
    private fun liesTitel(c: MediaController, mixmarken: Mixmarken, bibliothek: Bibliothek, k: Int): Titel? {
        // This also rejects k = −1 when looking up the item before index 0.
        if (k !in 0 until c.mediaItemCount) return null
        val m = c.getMediaItemAt(k)
        // Returns null if the media ID does not lead to a piece in the library.
        val stueck = Baum.stueckAus(m.mediaId)?.let { bibliothek.stueck(it.nummer) } ?: return null
        return Titel(k, m, stueck, mixmarken.eintrag(stueck))
    }

    // Überblend-Pegel für A und B beim Anteil p: B steigt in der ersten Hälfte
    // weich an, A fällt in der zweiten Hälfte weich ab.
    fun pegel(p: Double): Pair<Float, Float> {
        // glatt is the smoothstep 3z² − 2z³. At p = 0.25 the result is (1, 0.5), and at p = 0.75
        // it is (0.5, 1). The ends are p = 0 → (1, 0) and p = 1 → (0, 1).
        fun glatt(z: Double) = z * z * (3 - 2 * z)
        val gb = glatt(min(1.0, 2 * p))
        val ga = if (p < 0.5) 1.0 else 1 - glatt(2 * p - 1)
        return ga.toFloat() to gb.toFloat()
    }
}

/*
 * Draws a scrolling waveform strip for library tracks, with a fixed needle at 30 % of the width
 * and up to two lanes: the playing track, plus either the next track waiting or the previous track
 * during a transition. The composable reads the playback situation through Laufwelle.lies. One
 * LaunchedEffect loads a Welle per track ID by one of three paths: fingerprint heights, a
 * remembered wave, or a fresh read that keeps filling in. A second effect refreshes the position,
 * the automix deck-B ID and the summed read progress on every frame. From these values a Deck list
 * is built, its lane index is animated, and zeichneDeck paints each lane.
 */

/** Laufende Welle der Decks im Zeitfenster. */
@Composable
fun LaufwelleAnsicht(c: MediaController, w: Wiedergabe, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val bibliothek = remember { Bibliothek.von(ctx) }
    val mixmarken = remember { Mixmarken.von(ctx) }
    /**
     * lage is recomputed only when one of these playback fields changes; if lies throws or returns
     * null, the composable returns early and draws nothing.
     */
    val lage = remember(w.stand, w.stelle, w.kennung, w.zufall, w.wiederholung) {
        runCatching { Laufwelle.lies(c, bibliothek, mixmarken) }.getOrNull()
    } ?: return

    /** Wellen je Titel-ID, fertig oder im Lesen; gescheiterte werden nicht erneut versucht. */
    val wellen = remember { mutableStateMapOf<Long, Welle>() }
    /**
     * A plain HashSet rather than state, so adding to it never triggers recomposition; it only
     * stops the loading loop from retrying a track.
     */
    val gescheitert = remember { HashSet<Long>() }
    /**
     * The previous track is included only when a mix-in exists, because only then can it appear as
     * the outgoing deck.
     */
    val titel = listOfNotNull(lage.jetzt, lage.danach, lage.vorher.takeIf { lage.rein != null })
    /**
     * Keyed on the visible IDs, so a change of tracks cancels any running loads and starts the
     * loop again.
     */
    LaunchedEffect(titel.map { it.id }) {
        // Drops waves for tracks no longer shown, which keeps the map at no more than three
        // entries.
        wellen.keys.minus(titel.map { it.id }.toSet()).forEach(wellen::remove)
        titel.forEach { t ->
            if (wellen[t.id]?.fertig == true || t.id in gescheitert) return@forEach
            val fp = t.eintrag?.titel?.tags?.fingerabdruck
            val genau = t.eintrag != null && fp != null
            if (genau) {
                /** Mit Fingerabdruck: Höhen direkt laden. */
                val h = withContext(Dispatchers.IO) {
                    ladeHoehen(ctx, t, fp!!)
                }
                if (h != null) {
                    // The wave's length is v divided by sr, e.g. 441000 / 44100 gives 10.0.
                    wellen[t.id] = Welle.fertig(h, t.v.toDouble() / t.sr)
                } else {
                    gescheitert += t.id
                }
                return@forEach
            }
            /** Gemerkte Welle zuerst, sonst neu lesen. */
            val gemerkt = withContext(Dispatchers.IO) { ladeGemerkt(ctx, t) }
            if (gemerkt != null) {
                wellen[t.id] = gemerkt
                return@forEach
            }
            val neu = withContext(Dispatchers.IO) { ladeNeu(ctx, t) }
            if (neu == null) {
                gescheitert += t.id
                return@forEach
            }
            // The wave is stored before reading continues, so it can be drawn while it fills in;
            // progress reaches the canvas through gerechnet.
            wellen[t.id] = neu
            /** Beim laufenden Titel ab der aktuellen Stelle lesen. */
            val ab = if (t.id == lage.jetzt.id) t.startMs + c.currentPosition else 0L
            val ok = withContext(Wellenleser.faden) { ladeOk(ctx, t, neu, ab) }
            if (!ok) gescheitert += t.id
        }
    }

    /** Stelle, Automix-Deck B und Lesestand, je Bild aktualisiert. */
    var stelleMs by remember { mutableLongStateOf(c.currentPosition) }
    /** Titel-ID, in die der Automix gerade als Deck B mischt; -1, wenn keine. */
    var mischtB by remember { mutableLongStateOf(-1L) }
    var gerechnet by remember { mutableIntStateOf(0) }
    /**
     * Runs once per frame for as long as the composable stays with this controller; every write to
     * these states triggers a redraw.
     */
    LaunchedEffect(c) {
        while (true) {
            withFrameMillis {
                stelleMs = c.currentPosition
                mischtB = c.sessionExtras.getLong("automix_mischt_b", -1L)
                // The sum of stand over all waves changes whenever any wave reads further.
                gerechnet = wellen.values.sumOf { it.stand }
            }
        }
    }

    /**
     * tJetzt uses the same time base as the mix markers and beat times, which is what lets the two
     * be compared.
     */
    val tJetzt = lage.jetzt.musikzeit(stelleMs)
    val rein = lage.rein

    /**
     * Turns seconds into minutes:seconds, e.g. 125 becomes "2:05".
     */
    fun mmss(s: Long) = "${s / 60}:${"%02d".format(s % 60)}"

    val decks = mutableListOf<Deck>()
    /**
     * The transition layout needs four things: a mix-in, a known previous track, automix reporting
     * that it is mixing into the current track, and a time still before b3. Once tJetzt reaches
     * b3, the single-deck layout takes over.
     */
    if (rein != null && lage.vorher != null && mischtB == lage.jetzt.id && tJetzt < rein.b3) {
        /** Übergang läuft: vorher und jetzt mit ihren Pegeln zeigen. */
        val (ga, gb) = Laufwelle.pegel(rein.anteil(tJetzt))
        // During the transition the previous track takes lane 0 and the current track lane 1;
        // afterwards the current track moves to lane 0 and its move is animated.
        decks += Deck(lage.vorher, rein.aZeit(tJetzt), true, ga, 0, "")
        // For example, anteil 0.374 shows "ÜBERGANG 37 %".
        decks += Deck(lage.jetzt, tJetzt, true, gb, 1, "ÜBERGANG ${(100 * rein.anteil(tJetzt)).toInt()} %")
    } else {
        decks += Deck(lage.jetzt, tJetzt, true, 1f, 0, "")
        val raus = lage.raus
        if (raus != null && lage.danach != null) {
            /** Nächster Titel wartet am Mix-Einstieg. */
            val bis = (raus.a2 - tJetzt).coerceAtLeast(0.0).toLong()
            // The next track is shown standing at its b2 entry point, not running, at a fixed
            // level of 0.6.
            decks += Deck(lage.danach, raus.b2, false, 0.6f, 1, "WARTET · MIX IN ${mmss(bis)}")
        } else {
            /** Ohne Mix: nächster Titel ab Anfang, Restzeit bis zum Ende. */
            lage.danach?.let {
                val dauer = c.duration
                // Duration and position are in milliseconds and are divided down to seconds; a
                // non-positive duration shows 0:00.
                val bis = if (dauer > 0) ((dauer - stelleMs) / 1000).coerceAtLeast(0L) else 0L
                decks += Deck(it, 0.0, false, 0.6f, 1, "WARTET · IN ${mmss(bis)}")
            }
        }
    }

    val schrift = rememberTextMeasurer()
    val spurHoehe = 64.dp
    val abstand = 8.dp
    /**
     * The height fits both lanes plus the gap: 64 · 2 + 8 = 136 dp.
     */
    Box(modifier = modifier.fillMaxWidth().height(spurHoehe * 2 + abstand).background(Laufwelle.grund)
        .semantics { contentDescription = "Laufende Welle: ${lage.jetzt.stueck.titel}" }
    ) {
        decks.forEach { d ->
            key(d.titel.id) {
                // y moves between 0 and 1 over 700 ms; the offset is (64 + 8) · y, so lane 1 sits
                // at 72 dp.
                val y by animateFloatAsState(
                    targetValue = d.platz.toFloat(),
                    animationSpec = tween(700), label = "platz"
                )
                val h = wellen[d.titel.id]
                Canvas(
                    modifier = Modifier.fillMaxWidth().height(spurHoehe)
                        .offset(y = (spurHoehe + abstand) * y)
                ) {
                    /** gerechnet wird gelesen, damit neu gezeichnet wird, sobald Wellen weiterlesen. */
                    if (gerechnet < 0) return@Canvas
                    zeichneDeck(d, h, lage, schrift)
                }
            }
        }
        /** Die Nadel steht fest bei 30 % der Breite. */
        Canvas(modifier = Modifier.fillMaxWidth().height(spurHoehe * 2 + abstand)) {
            // The needle is 2 dp wide and centred on x.
            val x = size.width * 0.30f
            drawRect(Color.White.copy(alpha = 0.9f), Offset(x - 1.dp.toPx(), 0f),
                Size(2.dp.toPx(), size.height))
        }
    }
}

/**
 * Paints one lane: dark background, mix windows, beat grid, a bar wave, then the title plaque with
 * the hint on the right. The deck's time d.zeit always sits under the needle.
 */
private fun DrawScope.zeichneDeck(
    d: Deck, h: Welle?, lage: Laufwelle.Lage,
    schrift: TextMeasurer
) {
    val breite = size.width
    val hoehe = size.height
    /** 30 % Vorlauf, 70 % Nachlauf — links gehört die Vergangenheit, rechts die Zukunft. */
    val xLinie = breite * 0.30f
    /** 12 Sekunden über die ganze Breite. */
    val proS = breite / 12.0
    // With 12 s across the width, the window runs from 3.6 s before d.zeit to 8.4 s after it, e.g.
    // 56.4 to 68.4 when d.zeit is 60.
    val t0 = d.zeit - xLinie / proS
    val t1 = d.zeit + (breite - xLinie) / proS
    val mitte = hoehe / 2
    // Maps a time to a pixel; d.zeit maps to xLinie.
    fun x(zeit: Double) = (xLinie + (zeit - d.zeit) * proS).toFloat()

    drawRect(Color(0xFF0E0E1A), size = size)

    /** Mixfenster: B2→B3 beim Einstieg, A2→A3 beim Ausstieg. */
    val reinBereich = if (d.titel.id == lage.jetzt.id) lage.rein?.let { it.b2 to it.b3 }
        else if (lage.danach?.id == d.titel.id) lage.raus?.let { it.b2 to it.b3 } else null
    val rausBereich = if (d.titel.id == lage.jetzt.id) lage.raus?.let { it.a2 to it.a3 }
        else if (lage.vorher?.id == d.titel.id) lage.rein?.let { it.a2 to it.a3 } else null
    reinBereich?.let { (a, e) ->
        drawRect(Laufwelle.cyan.copy(alpha = 0.12f), Offset(x(a), 0f), Size(x(e) - x(a), hoehe))
    }
    rausBereich?.let { (a, e) ->
        drawRect(Laufwelle.magenta.copy(alpha = 0.12f), Offset(x(a), 0f), Size(x(e) - x(a), hoehe))
    }

    /** Takt als Leitgitter; je vier Schläge ein Taktstrich. */
    val t = d.titel
    if (t.schlaege.isNotEmpty()) {
        /** Nur die Schläge im Fenster, Start per Binärsuche. */
        var k = t.schlaege.binarySearch(t0).let { if (it < 0) -it - 1 else it }
        while (k < t.schlaege.size && t.schlaege[k] <= t1) {
            val xs = x(t.schlaege[k])
            // Beats are counted from the track's first beat rather than the window's, so bar lines
            // stay in place while the lane scrolls.
            val stark = k % 4 == 0
            drawRect(Color.White.copy(alpha = if (stark) 0.28f else 0.10f),
                Offset(xs, 0f), Size(if (stark) 1.5.dp.toPx() else 1.dp.toPx(), hoehe))
            k++
        }
    }

    /** Die Welle: ein Balken je 3 dp, gefärbt nach Mixfenster oder Verlauf. */
    if (h != null) {
        val schritt = 3.dp.toPx()
        var xp = 0f
        while (xp < breite) {
            val tt = d.zeit + (xp - xLinie) / proS
            val v = h.wert(tt)
            // A value of exactly zero draws nothing.
            if (v < 0f) {
                /** Negativer Wert: nur eine flache Markierung. */
                drawRect(Color.White.copy(alpha = 0.12f),
                    Offset(xp, mitte - 1f), Size(schritt - 1.dp.toPx(), 2f))
            } else if (v > 0f) {
                // The level scales height from 30 % to 100 %, with a minimum of 1 px. For example,
                // on a 64 dp lane, v = 0.5 and pegel = 0.6 give 28 · 0.5 · 0.72 ≈ 10.1 dp.
                val hh = max(1f, (hoehe / 2 - 4.dp.toPx()) * v * (0.3f + 0.7f * d.pegel))
                // Colour priority: the entry window first, then the exit window, then a gradient
                // across the width that depends on the lane.
                val grund = when {
                    reinBereich?.let { tt in it.first..it.second } == true -> Laufwelle.cyan
                    rausBereich?.let { tt in it.first..it.second } == true -> Laufwelle.magenta
                    d.platz == 0 -> Laufwelle.cyan.mix(Laufwelle.violett, xp / breite)
                    else -> Laufwelle.violett.mix(Laufwelle.magenta, xp / breite)
                }
                /** Beim laufenden Deck ist der Teil rechts der Nadel heller. */
                val laeuft = d.laeuft && xp >= xLinie
                // For example, a running deck at level 1 gets alpha 0.95, while a waiting deck at
                // 0.6 gets 0.45 · 0.74 ≈ 0.33.
                val a = (if (laeuft) 0.95f else 0.45f) * (0.35f + 0.65f * d.pegel)
                drawRect(grund.copy(alpha = a),
                    Offset(xp, mitte - hh), Size(schritt - 1.dp.toPx(), 2 * hh))
            }
            xp += schritt
        }
    } else {
        /** Noch ohne Welle: eine ruhige Linie. */
        drawRect(Color.White.copy(alpha = 0.06f), Offset(0f, mitte - 1), Size(breite, 2f))
    }

    /** Titelzeile auf dunkler Plakette. */
    val name = "${t.stueck.kuenstlerOderUnbekannt} – ${t.stueck.titel}"
    // The title is limited to 70 % of the width on one ellipsized line, leaving room for the hint
    // on the right.
    val text = schrift.measure(name, TextStyle(color = Color.White.copy(alpha = 0.85f),
        fontSize = 11.sp, fontWeight = FontWeight.Bold),
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
        constraints = Constraints(maxWidth = (breite * 0.7f).toInt()))
    // The plaque starts 4 dp before the text and ends 4 dp after it.
    drawRect(Color.Black.copy(alpha = 0.45f), Offset(4.dp.toPx(), 3.dp.toPx()),
        Size(text.size.width + 8.dp.toPx(), text.size.height.toFloat()))
    drawText(text, topLeft = Offset(8.dp.toPx(), 3.dp.toPx()))
    if (d.hinweis.isNotEmpty()) {
        // Running decks show their hint in magenta, waiting decks in cyan.
        val ht = schrift.measure(d.hinweis, TextStyle(
            color = if (d.laeuft) Laufwelle.magenta else Laufwelle.cyan,
            fontSize = 10.sp, fontWeight = FontWeight.Bold))
        drawText(ht, topLeft = Offset(breite - ht.size.width - 8.dp.toPx(), 3.dp.toPx()))
    }

}

private fun Color.mix(b: Color, p: Float): Color {
    // Linear blend between the two colours, with p clamped to 0..1; alpha is set to 1 because
    // callers apply their own alpha through copy.
    val q = p.coerceIn(0f, 1f)
    return Color(red + (b.red - red) * q,
        green + (b.green - green) * q,
        blue + (b.blue - blue) * q, 1f)
}

/** Nur für Stücke aus der Bibliothek, nicht bei Radio oder Podcast. */
fun zeigeLaufwelle(c: MediaController, w: Wiedergabe, bibliothek: Bibliothek): Boolean {
    if (w.radio || w.podcast) return false
    // The current item must have a media ID that Baum.stueckAus accepts; the referenced number
    // must also exist in the library.
    val verweis = c.currentMediaItem?.let { Baum.stueckAus(it.mediaId) } ?: return false
    return bibliothek.stueck(verweis.nummer) != null
}

/** „Automix“, wenn ein Mix anliegt, sonst „Welle“. */
fun laufwelleTitel(c: MediaController, w: Wiedergabe, automixAn: Boolean,
                   bibliothek: Bibliothek, mixmarken: Mixmarken): String =
    if (!automixAn || w.zufall || w.wiederholung == 1) "Welle"
    else {
        // Shuffle, or a wiederholung value of 1, always yields "Welle" before lies is even called.
        val lage = Laufwelle.lies(c, bibliothek, mixmarken)
        when {
            lage == null -> "Welle"
            // "Automix" appears when a mix is pending in either direction.
            lage.rein != null || lage.raus != null -> "Automix"
            else -> "Welle"
        }
    }

/*
 * Wraps the Wellenleser and Huelle calls for one Laufwelle.Titel so that any thrown exception
 * becomes null or false instead of propagating. The two long-running helpers read the caller's Job
 * and pass it down as a check, so the work can stop once that Job ends.
 */

/** Gemerkte Welle lesen — null, wenn etwas schiefgeht. */
private suspend fun ladeGemerkt(context: Context, titel: Laufwelle.Titel): Welle? =
    runCatching { Wellenleser.gemerkt(context, titel.stueck) }.getOrNull()

/** Hülle rechnen und fein lesen. Bricht ab, sobald der Job nicht mehr aktiv ist. */
private suspend fun ladeHoehen(
    context: Context, titel: Laufwelle.Titel, fingerprint: Long,
): FloatArray? {
    val job = currentCoroutineContext()[Job]
    return runCatching {
        // The check is true while the Job is active, and also when there is no Job at all.
        Huelle.berechne(context, titel.stueck, fingerprint) { job?.isActive != false }
        // This runs only if berechne returned normally; a throw from either call yields null.
        Huelle.fein(context, titel.stueck, fingerprint)
    }.getOrNull()
}

/** Eine neue Welle anlegen — null, wenn etwas schiefgeht. */
private suspend fun ladeNeu(context: Context, titel: Laufwelle.Titel): Welle? =
    runCatching { Wellenleser.neu(context, titel.stueck) }.getOrNull()

/** Welle ab [ab] füllen. Bricht ab, sobald der Job nicht mehr aktiv ist; true bei Erfolg. */
private suspend fun ladeOk(
    context: Context, titel: Laufwelle.Titel, welle: Welle, ab: Long,
): Boolean {
    val job = currentCoroutineContext()[Job]
    return runCatching {
        // Success only means no exception was thrown; the filled data stays in welle.
        Wellenleser.fuelle(context, titel.stueck, welle, ab) { job?.isActive != false }
    }.isSuccess
}
