package de.mireria.musik

/** Eine gelesene Liste mit ihrem Namen und ihren Einträgen. */
data class ImportListe(
    val name: String,
    val eintraege: List<ImportEintrag>,
)
