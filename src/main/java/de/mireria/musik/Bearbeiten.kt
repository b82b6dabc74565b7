package de.mireria.musik

/**
 * Rückrufe zum Bearbeiten einer Liste: einen Eintrag entfernen oder verschieben.
 */
internal class Bearbeiten(
    val onEntfernen: (planIndex: Int) -> Unit,
    val onVerschieben: (von: Int, nach: Int) -> Unit,
)
