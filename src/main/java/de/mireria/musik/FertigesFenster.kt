package de.mireria.musik

/** Ein fertig vorbereiteter Übergang von A nach B: Plan, Übergang und Prüfausschnitte. */
internal class FertigesFenster(
    val id: Long,
    val fpA: Long, val fpB: Long,
    val plan: UebergangsPlaner.Plan,
    val uebergang: UebergangsMischer.Uebergang,
    /** Prüfausschnitt von A, beginnend bei [pruefAStart]. */
    val pruefA: ShortArray, val pruefAStart: Long,
    /** Prüfausschnitt von B, beginnend bei [pruefBStart]. */
    val pruefB: ShortArray, val pruefBStart: Long,

    val rahmenB: Int = 0,
)
