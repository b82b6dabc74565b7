/*
 * Evaluates one measurement and appends the text to a shared report. Any exception becomes a
 * failed Result and an error line in that same report.
 */
package de.mireria.musik

/**
 * Wertet die Messungen aus und fasst das Ergebnis in einem [Result] zusammen.
 *
 * Die Auswertung oder eine Fehlermeldung wird an [bericht] angehängt.
 */
internal fun Musikdienst.auswertungMitBericht(
    bericht: StringBuilder,
    nr: Int,
    plan: UebergangsPlaner.Plan,
    a: UebergangsPlaner.Titel,
    b: UebergangsPlaner.Titel,
    mitschnitte: List<Messbuch.Mitschnitt>
): Result<StringBuilder> = runCatching {
    // On success the Result holds the bericht instance itself, because append returns its
    // receiver.
    bericht.append(auswertung(nr, plan, a, b, mitschnitte))
}.onFailure { e ->
    bericht.append("Auswertung fehlgeschlagen: $e").append('\n')
}
