package de.mireria.musik

/** Das Ergebnis des Lesens einer Importdatei. */
data class ImportDatei(
    val format: ImportFormat,
    val listen: List<ImportListe>,
    /** Hinweis für den/die Nutzer:in zum Ergebnis. */
    val hinweis: String? = null,
)
