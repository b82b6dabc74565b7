/*
 * Reads the player's queue around the current item and turns it into a Lage: the previous, current
 * and next titles, plus a Mix for each transition that has a plan and is clipped to match it. Each
 * Titel links a queue item to its library piece and optional Mixmarken entry, and converts item
 * positions into song time. Mix maps between the time in B and the time in A across a transition.
 * pegel gives the crossfade volumes for the progress value that Mix.anteil returns. The colors and
 * constants are plain drawing settings.
 */
package de.mireria.musik

import androidx.compose.ui.graphics.Color
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlin.math.min

// Die Lage der Warteschlange: vorheriger, jetziger und nächster Titel samt
// der Übergänge dazwischen, sofern UebergangsPlaner einen Plan liefert und
// die Items genau nach diesem Plan geschnitten sind.

object Laufwelle {

    // Das Sichtfenster um die jetzige Stelle, in Sekunden.
    const val SICHTBAR_S = 12.0
    // Linienstärke.
    const val LINIE = 0.3f

    val Cyan = Color(0xFF28DCFF)
    val Violett = Color(0xFF965AFF)
    val Magenta = Color(0xFFFF3CDC)
    val Grund = Color(0xFF07070E)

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
        val a2 = (plan.NA0 - a.v).toDouble() / plan.sr
        /**
         * Each edge is a sample position from the plan, minus the title's v, divided by plan.sr.
         * For example, NA0 = 441000 with v 0 and sr 44100 gives a2 = 10.0. With a2 = 10, a3 = 14,
         * b2 = 0 and b3 = 4, aZeit(2) = 12 and anteil(2) = 0.5.
         */
        val a3 = (plan.NA3 - a.v).toDouble() / plan.sr
        /**
         * B's edges are measured against b.v, so each title keeps its own time base.
         */
        val b2 = (plan.NB0 - b.v).toDouble() / plan.sr
        val b3 = (plan.NB3 - b.v).toDouble() / plan.sr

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
