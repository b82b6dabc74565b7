/*
 * Collects the automix keys; pair keys keep their order, so paar(1, 2) differs from paar(2, 1).
 */
package de.mireria.musik

object Automix {
    const val PREF_AN = "automix"

    const val EXTRA_AN = "automix_an"

    const val EXTRA_MISCHT_B = "automix_mischt_b"

    // Schlüssel für ein Paar aus zwei Kennungen, etwa "1>2".
    fun paar(a: Long, b: Long): String = "$a>$b"
}
