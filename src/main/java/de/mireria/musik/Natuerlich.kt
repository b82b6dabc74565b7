/*
 * Compares strings naturally, with digit runs by numeric value and other characters ignoring case;
 * schluessel separately lowercases and strips combining accents.
 */
package de.mireria.musik

import java.text.Normalizer

object Natuerlich : Comparator<String> {

    /**
     * Lowercasing first, then NFD splits accented letters into base plus marks, which AKZENTE
     * removes, so "É" becomes "e".
     */
    fun schluessel(text: String): String =
        Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(AKZENTE, "")

    override fun compare(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            if (ziffer(a[i]) && ziffer(b[j])) {
                val anfangA = i
                while (i < a.length && ziffer(a[i])) i++
                val anfangB = j
                while (j < b.length && ziffer(b[j])) j++
                val zahlA = a.substring(anfangA, i).trimStart('0')
                val zahlB = b.substring(anfangB, j).trimStart('0')
                // Leading zeros are already trimmed, so a shorter run is smaller: "007" against
                // "10" compares "7" with "10" and 7 sorts first.
                if (zahlA.length != zahlB.length) return zahlA.length - zahlB.length
                val vergleich = zahlA.compareTo(zahlB)
                if (vergleich != 0) return vergleich
                // Skips the shared i++ and j++ because the digit loops already advanced both
                // indexes.
                continue
            }
            val vergleich = a[i].lowercaseChar().compareTo(b[j].lowercaseChar())
            if (vergleich != 0) return vergleich
            i++
            j++
        }
        // The string with more left over sorts later; "a01" and "a1" both end exhausted and
        // compare equal.
        return (a.length - i) - (b.length - j)
    }

    private fun ziffer(zeichen: Char): Boolean = zeichen in '0'..'9'

    private val AKZENTE = "\\p{Mn}+".toRegex()
}
