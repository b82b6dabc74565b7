/*
 * Writes to the factor reach other threads without locking, and it starts at 1.
 */
package de.mireria.musik

/** Faktor für das Ausblenden, über Threads hinweg sichtbar. */
class Ausblendung {
    @Volatile var faktor: Float = 1f
}
