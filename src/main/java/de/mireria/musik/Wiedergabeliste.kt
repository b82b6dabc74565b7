/*
 * Describes a named playlist by key, file paths and missing entries; as a data class, equality and
 * copy cover all four fields.
 */
package de.mireria.musik

/** Eine Wiedergabeliste. */
data class Wiedergabeliste(val schluessel: String,
                           val name: String,
                           val pfade: List<String>,
                           /**
                            * Eintraege der Liste, die fehlen.
                            */
                           val fehlend: List<Fehlt> = emptyList()) {
    /**
     * Case-sensitive prefix check, so "eigen:x" counts and "Eigen:x" does not.
     */
    val eigen: Boolean get() = schluessel.startsWith("eigen:")
}
