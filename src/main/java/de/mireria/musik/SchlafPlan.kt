package de.mireria.musik

/**
 * Der aktive Schlafplan.
 */
sealed interface SchlafPlan {
    /** Kein Schlafplan aktiv. */
    data object Aus : SchlafPlan

    /** Bis zum Zeitpunkt [endeMs]. */
    data class Bis(val endeMs: Long) : SchlafPlan

    /** Bis der laufende Titel zu Ende ist. */
    data object TitelEnde : SchlafPlan
}
