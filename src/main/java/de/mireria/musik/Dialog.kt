/*
 * Every dialog that can be open is one variant of a sealed type, so a when over Dialog needs no
 * else branch.
 */
package de.mireria.musik

/**
 * Alles, was aktuell als Dialog offen steht.
 */
sealed interface Dialog {
    /** Importvorschau, optional mit dem Eingang, aus dem sie stammt. */
    data class Import(val vorschau: ImportVorschau, val eingang: Eingang? = null) : Dialog
    data class Umbenennen(val liste: Wiedergabeliste) : Dialog
    data class Loeschen(val liste: Wiedergabeliste) : Dialog
    data class Hinzufuegen(val stuecke: List<Stueck>) : Dialog
    data class NeueListe(val stuecke: List<Stueck>) : Dialog
    data class Fehlende(val schluessel: String) : Dialog
    /**
     * A single object, because the text import dialog carries no data.
     */
    data object TextImport : Dialog
}
