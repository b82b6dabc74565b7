package de.mireria.musik

/**
 * Immutable equalizer setting with an on switch, a preamp and one gain per Klang frequency, all
 * flat by default; flach is derived from these fields.
 */
data class EqEinstellung(
    val an: Boolean = true,
    /** dB. */
    val vorverstaerkung: Float = 0f,
    /** dB pro Frequenzband, [Klang]-Frequenzen. */
    val baender: List<Float> = List(Klang.FREQUENZEN.size) { 0f },
    val voreinstellung: String = "Normal",
) {
    /** Flach, wenn aus oder ohne jede Verstärkung. Wird nur aus den Feldern
     * abgeleitet, nie gespeichert. */
    val flach: Boolean
        get() = !an || (vorverstaerkung == 0f && baender.all { it == 0f })
}
