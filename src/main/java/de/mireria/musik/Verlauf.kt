/*
 * Keeps recent playback positions, newest first, at most one per zusammenhang and at most 20 in
 * all. They are exposed as a StateFlow and written through as tab-separated lines to
 * SharedPreferences. von hands out one shared instance per process. merke is synchronized, so each
 * read-modify-write of the flow value and its write to the preferences stays together.
 */
package de.mireria.musik

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Der Verlauf: die zuletzt gehörten Stände, je Zusammenhang einer, höchstens
 * [GRENZE], dauerhaft in SharedPreferences abgelegt.
 */
class Verlauf private constructor(context: Context) {
    private val ablage: SharedPreferences = context
        .getSharedPreferences("verlauf", Context.MODE_PRIVATE)

    /**
     * Loaded once at construction. With no stored value, the empty string yields one blank line,
     * which dekodiere drops because it has fewer than six fields.
     */
    private val _eintraege = MutableStateFlow(dekodiere(ablage.getString(SCHLUESSEL, null).orEmpty()))
    val eintraege: StateFlow<List<Eintrag>> = _eintraege.asStateFlow()

    /**
     * Trägt einen Stand nach vorn – höchstens einen je [zusammenhang]. Steht derselbe
     * Stand schon vorn, bleibt alles, wie es ist.
     */
    @Synchronized
    fun merke(
        zusammenhang: String,
        stueckId: Long,
        pfad: String,
        stelle: Int,
        positionMs: Long,
        zeit: Long = System.currentTimeMillis(),
    ) {
        // Only the front entry is compared; pfad and zeit are ignored.
        val alt = _eintraege.value
        // A negative position is stored as 0.
        val neu = Eintrag(zusammenhang, stueckId, pfad, stelle, positionMs.coerceAtLeast(0), zeit)
        // Dasselbe Lied am selben Fleck: kein neuer Eintrag.
        alt.firstOrNull()?.let { vorne ->
            if (vorne.zusammenhang == zusammenhang && vorne.stueckId == stueckId &&
                vorne.stelle == stelle && vorne.positionMs == positionMs) return
        }
        // Any older entry with the same zusammenhang is removed. Example: [a1, b1] plus a2 gives
        // [a2, b1].
        val liste = nachVorn(alt, neu)
        _eintraege.value = liste
        // apply writes asynchronously; the flow already holds the new list.
        ablage.edit().putString(SCHLUESSEL, kodiere(liste)).apply()
    }

    companion object {
        private const val SCHLUESSEL = "eintraege2"
        const val GRENZE = 20

        /** Trägt [neu] nach vorn – der übrige Stapel bleibt, höchstens [GRENZE] lang. */
        fun nachVorn(liste: List<Eintrag>, neu: Eintrag): List<Eintrag> =
            (listOf(neu) + liste.filterNot { it.zusammenhang == neu.zusammenhang }).take(GRENZE)

        /** Zeilenform: `Zeit \t Lied \t Stelle \t Position \t Pfad \t Zusammenhang`. */
        fun kodiere(liste: List<Eintrag>): String = liste
            // Umbrüche in Zusammenhang oder Pfad und Tabulatoren im Pfad zerschnitten die
            // Zeile beim Zerlegen; solche Einträge werden nicht gespeichert.
            .filterNot { listOf(it.zusammenhang, it.pfad).any { text -> '\n' in text || '\r' in text } || '\t' in it.pfad }
            .joinToString("\n") {
                "${it.zeit}\t${it.stueckId}\t${it.stelle}\t${it.positionMs}\t${it.pfad}\t${it.zusammenhang}"
            }

        /**
         * limit = 6 lets the last field, zusammenhang, keep any tabs, while pfad in field 4 must
         * be tab-free. That is why kodiere drops paths containing tabs.
         */
        fun dekodiere(text: String): List<Eintrag> = text.lineSequence().mapNotNull { zeile ->
            val f = zeile.split('\t', limit = 6)
            if (f.size < 6) return@mapNotNull null
            // Ohne Zusammenhang ist der Eintrag unbrauchbar.
            val zusammenhang = f[5].ifEmpty { return@mapNotNull null }
            // A missing or non-numeric stueckId drops the line. A bad stelle becomes -1, and a bad
            // position or time becomes 0.
            Eintrag(
                zusammenhang = zusammenhang,
                stueckId = f[1].toLongOrNull() ?: return@mapNotNull null,
                pfad = f[4],
                stelle = f[2].toIntOrNull() ?: -1,
                positionMs = f[3].toLongOrNull() ?: 0L,
                zeit = f[0].toLongOrNull() ?: 0L,
            )
        }.take(GRENZE).toList()

        @Volatile private var einzige: Verlauf? = null
        fun von(context: Context): Verlauf = einzige ?: synchronized(this) {
            einzige ?: Verlauf(context.applicationContext).also { einzige = it }
        }
    }

    /**
     * Ein gemerkter Stand: [zusammenhang] ist der Ordner oder die Sammlung, aus der
     * gespielt wurde.
     *
     * [zeit] ist die Wanduhrzeit des Merkens (Epoch-ms).
     */
    data class Eintrag(
        val zusammenhang: String,
        val stueckId: Long,
        val pfad: String,
        val stelle: Int,
        val positionMs: Long,
        val zeit: Long,
    )
}
