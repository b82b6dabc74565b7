package de.mireria.musik

/**
 * Ein Sender aus dem Internet.
 */
data class Sender(
    val id: String,
    val name: String,
    val url: String,
    val gruppe: String,
    val codec: String = "",
    /** Leer, wenn kein Logo angegeben ist. */
    val logo: String = "",
)
