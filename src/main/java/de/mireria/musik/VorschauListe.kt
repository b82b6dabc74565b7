package de.mireria.musik

/**
 * Vorschau einer Playlist vor dem Import.
 */
class VorschauListe(
    val name: String,
    val titel: List<ImportEintrag>,
    val gefunden: Int,
)
