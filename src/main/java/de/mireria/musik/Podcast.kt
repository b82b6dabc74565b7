package de.mireria.musik

/** Ein Podcast mit seinem Feed. */
data class Podcast(
    val id: String,
    val titel: String,
    val autor: String,
    val feed: String,
    /** Podcast-Bild; standardmäßig leer. */
    val bild: String = "",
    /** Beschreibung; standardmäßig leer. */
    val beschreibung: String = "",
)
