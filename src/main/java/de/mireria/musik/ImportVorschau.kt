package de.mireria.musik

/** Hält den Stand der Import-Vorschau. */
class ImportVorschau(
    /** Namen der gewählten Dateien, für die Übersicht. */
    val quellen: List<String>,
    val listen: List<VorschauListe>,
    /** Gefundene Sender (Zeilen mit http(s)-Adresse). */
    val sender: List<Sender>,
    /** Lesbare Sätze zu dem, was nicht eingelesen werden konnte. */
    val probleme: List<String>,
    val abgleich: Abgleich,
)
