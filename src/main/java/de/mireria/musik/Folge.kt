package de.mireria.musik

/** Eine Podcast-Folge. */
data class Folge(
    val id: String,
    val podcastId: String,
    val titel: String,
    val audio: String,
    val datumMs: Long = 0,
    val dauerS: Int = 0,
    val bild: String = "",
    val beschreibung: String = "",
    /** Dateigröße in Bytes; standardmäßig 0. */
    val groesse: Long = 0,
)
