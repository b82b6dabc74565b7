/*
 * Runs a sleep timer over an ExoPlayer, either to a fixed deadline or to the end of the current
 * track. stelle sets the plan, reihum moves to the next step and aus resets everything. pruefe is
 * the tick: it runs on the Handler, reads the remaining time, sets the fade factor from it and
 * posts itself again. At a deadline it pauses the player itself. For a track end it relies on
 * setPauseAtEndOfMediaItems, and someone must call amTitelende when the track ends.
 */
package de.mireria.musik

import android.os.Handler
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

/**
 * Der Einschlaftimer: blendet die Musik bis zu einem festen Zeitpunkt aus
 * oder hält den Spieler am Ende des laufenden Titels an.
 */
class Schlaftimer(
    private val spieler: ExoPlayer,
    private val takt: Handler,
    private val ausblendung: Ausblendung,
    private val uhr: () -> Long,
    private val beiAenderung: (SchlafPlan) -> Unit,
) {

    /**
     * Changed only through stelle and aus, and both report a change through beiAenderung.
     */
    var plan: SchlafPlan = SchlafPlan.Aus
        private set

    /** Die zuletzt gewählte Stufe in Minuten, -1 für das Titelende. */
    private var wahl = 0

    /**
     * Always this one Runnable instance, so removeCallbacks can cancel whichever tick is pending.
     */
    private val tick = Runnable { pruefe() }

    /**
     * Berechnet die Restzeit, stellt die Ausblendung danach ein und plant den nächsten Tick.
     */
    internal fun pruefe() {
        // Removes any pending tick first, so only one tick is ever queued, even when stelle calls
        // this directly.
        takt.removeCallbacks(tick)
        val rest = when (val p = plan) {
            SchlafPlan.Aus -> return
            is SchlafPlan.Bis -> p.endeMs - uhr()
            SchlafPlan.TitelEnde -> {
                // Ein Livestrom hat kein Titelende.
                if (live) {
                    aus()
                    return
                }
                val dauer = spieler.duration
                if (dauer == C.TIME_UNSET) {
                    // Die Dauer ist noch unbekannt: ohne Ausblendung später erneut prüfen.
                    ausblendung.faktor = 1f
                    takt.postDelayed(tick, 500L)
                    return
                }
                // Restzeit des Titels, umgerechnet mit dem Abspieltempo.
                val tempo = spieler.playbackParameters.speed.takeIf { it > 0f } ?: 1f
                ((spieler.duration - spieler.currentPosition).coerceAtLeast(0L) / tempo).toLong()
            }
        }

        // Only a deadline plan pauses here. A track-end plan reaches rest 0 and waits for the
        // player's own pause and amTitelende.
        if (plan is SchlafPlan.Bis && rest <= 0L) {
            spieler.pause()
            aus()
            return
        }
        ausblendung.faktor = Einschlafen.faktor(rest)

        // Bis zur letzten Minute seltener prüfen, danach alle 250 ms.
        val warten = if (rest > Einschlafen.AUSBLENDEN_MS) {
            // Examples: a deadline 600000 ms away waits min(540000, 60000) = 60000 ms. A track end
            // 90000 ms away waits 5000 ms, because its remaining time depends on position and
            // tempo. With 61000 ms left it waits 1000 ms.
            minOf(rest - Einschlafen.AUSBLENDEN_MS, if (plan == SchlafPlan.TitelEnde) 5_000L else 60_000L)
        } else {
            250L
        }
        takt.postDelayed(tick, warten.coerceAtLeast(50L))
    }

    /**
     * Stellt den Timer auf [minuten]: 0 schaltet ihn aus, -1 wartet auf das Titelende.
     * Gibt false zurück, wenn das Titelende nicht gewählt werden kann.
     */
    fun stelle(minuten: Int): Boolean {
        if (minuten == 0) {
            aus()
            return true
        }
        // -1 ("Titelende") setzt einen Titel voraus, der kein Livestrom ist.
        if (minuten == Einschlafen.ENDE && (spieler.currentMediaItem == null || live)) return false
        takt.removeCallbacks(tick)
        if (minuten > 0) {
            // Int times Long is computed as Long. Example: 30 minutes gives a deadline 1800000 ms
            // after uhr().
            plan = SchlafPlan.Bis(uhr() + minuten * 60_000L)
            // Clears a pause-at-end that an earlier track-end plan may have set.
            spieler.setPauseAtEndOfMediaItems(false)
        } else {
            plan = SchlafPlan.TitelEnde
            // Der Spieler hält am Ende des Titels an.
            spieler.setPauseAtEndOfMediaItems(true)
        }
        wahl = minuten
        beiAenderung(plan)
        // Runs only after plan is set, so the fade factor is correct at once and not one interval
        // later.
        pruefe()
        return true
    }

    /** Schaltet den Timer zur nächsten Stufe weiter. */
    fun reihum() {
        // When the timer is off, the cycle starts again from 0. The result of stelle is ignored,
        // so a refused track-end step changes nothing.
        stelle(Einschlafen.naechste(if (plan == SchlafPlan.Aus) 0 else wahl, live))
    }

    /** Schaltet den Timer aus und hebt die Ausblendung auf. */
    fun aus() {
        // The old plan is kept so beiAenderung fires only when a timer was actually running.
        val war = plan
        takt.removeCallbacks(tick)
        plan = SchlafPlan.Aus
        wahl = 0
        // Am Titelende wieder weiterspielen.
        spieler.setPauseAtEndOfMediaItems(false)
        ausblendung.faktor = 1f
        if (war != SchlafPlan.Aus) beiAenderung(plan)
    }

    /** Der laufende Titel ist zu Ende: ein Timer, der darauf gewartet hat, ist erledigt. */
    fun amTitelende() {
        // A deadline plan keeps running across track changes.
        if (plan == SchlafPlan.TitelEnde) aus()
    }

    /** Was gerade klingt, ist ein Livestrom oder ein Sender. */
    private val live: Boolean
        get() = spieler.isCurrentMediaItemLive ||
            spieler.currentMediaItem?.mediaId?.let { RadioKennung.istSender(it) } == true
}
