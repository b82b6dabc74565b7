package de.mireria.musik

/** Titel, Herkunft und optionales Bild eines Weiter-Eintrags. */
internal data class WeiterInfo(
    val titel: String,
    val woher: String,
    val bild: String?,
)
