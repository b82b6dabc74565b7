/*
 * Starts a measurement run by calling messlauf on the same Musikdienst.
 */
package de.mireria.musik

/**
 * Startet einen Messlauf.
 */
internal suspend fun Musikdienst.messlaufStarten() {
    messlauf()
}
