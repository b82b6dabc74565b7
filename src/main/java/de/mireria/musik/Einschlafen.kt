/*
 * Stateless sleep-timer arithmetic covering the fade-out volume, cycling through the timer stages,
 * and packing a SchlafPlan into a Bundle and back. The extras and planAus functions must keep the
 * same keys and defaults.
 */
package de.mireria.musik

import android.os.Bundle

/**
 * Die Regeln für Einschlafen. Reine Rechnung, ohne Zustand.
 */
object Einschlafen {
    /** Bundle-Schlüssel für den Schlafplan. */
    const val EXTRA_ENDE = "schlaf_ende"
    const val EXTRA_TITELENDE = "schlaf_titelende"
    /**
     * The marker for "until end of track" is negative, so it never equals a minute value.
     */
    const val ENDE = -1

    /** Wählbare Minuten. */
    val MINUTEN: List<Int> = listOf(15, 30, 45, 60, 90)

    /** Reihum-Stufen in Minuten; [ENDE] steht für das Titelende. */
    val REIHUM: List<Int> = listOf(0, 15, 30, 60, ENDE)

    /** Das sanfte Ausblenden am Ende des Minutenplans. */
    const val AUSBLENDEN_MS = 60_000L

    /** Lautstärkefaktor am Ende des Minutenplans: quadratisch ausgeblendet. */
    fun faktor(restMs: Long): Float = when {
        restMs >= AUSBLENDEN_MS -> 1f
        restMs <= 0 -> 0f
        else -> {
            // With 30 000 ms left, the share is 0.5, which squares to a factor of 0.25.
            val anteil = restMs.toFloat() / AUSBLENDEN_MS
            anteil * anteil
        }
    }

    /** Nächste Stufe nach [aktuell]; live ohne [ENDE]. */
    fun naechste(aktuell: Int, live: Boolean): Int {
        val stufen = if (live) REIHUM.filter { it != ENDE } else REIHUM
        val index = stufen.indexOf(aktuell)
        return when {
            // The stages wrap around: offline, ENDE is followed by 0, and live, 60 is followed by
            // 0.
            index >= 0 -> stufen[(index + 1) % stufen.size]
            // Live stages lack ENDE, so ENDE restarts at 0; an unlisted value such as 45 jumps to
            // the next larger stage, 60.
            aktuell == ENDE -> 0
            else -> stufen.firstOrNull { it > aktuell } ?: if (live) 0 else ENDE
        }
    }

    /** Der Plan als Intent-Extras. */
    fun extras(plan: SchlafPlan): Bundle = Bundle().apply {
        putLong(EXTRA_ENDE, (plan as? SchlafPlan.Bis)?.endeMs ?: -1L)
        putBoolean(EXTRA_TITELENDE, plan == SchlafPlan.TitelEnde)
    }

    fun planAus(extras: Bundle): SchlafPlan {
        if (extras.getBoolean(EXTRA_TITELENDE, false)) return SchlafPlan.TitelEnde
        val ende = extras.getLong(EXTRA_ENDE, -1L)
        // Only a positive end time counts, so the -1 written for other plans reads back as Aus.
        return if (ende > 0) SchlafPlan.Bis(ende) else SchlafPlan.Aus
    }

    /** Bundle-Schlüssel für die Minuten. */
    const val ARG_MINUTEN = "minuten"
}
