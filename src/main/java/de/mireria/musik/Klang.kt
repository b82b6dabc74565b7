/*
 * Holds one app-wide ten-band equalizer setting, publishes it as a StateFlow and saves it to
 * SharedPreferences. Every change goes through setze, which clamps all values to ±GRENZE_DB,
 * replaces the flow value and then writes the four stored keys. On construction, lies reads the
 * stored state back or falls back to a flat curve. band and vorverstaerkung clear the preset name,
 * while waehle loads a named curve and resets the preamp. Callers get the single instance through
 * von.
 */
package de.mireria.musik

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Der Klang des Players: ein globaler Equalizer mit 10 Bändern in festen
// Frequenzen.
//
// Persistiert wird in SharedPreferences; die Anzeige beobachtet eq als
// StateFlow.
class Klang private constructor(context: Context) {

    /**
     * The file is private to the app, and its keys must match the ones read in lies.
     */
    private val ablage = context.getSharedPreferences("klang", Context.MODE_PRIVATE)

    /**
     * Must be declared after ablage, because lies runs during construction and reads from it.
     */
    private val _eq = MutableStateFlow(lies())
    val eq: StateFlow<EqEinstellung> = _eq.asStateFlow()

    // Einstellung übernehmen: klemmt auf ±GRENZE_DB und wird dauerhaft
    // gespeichert.
    fun setze(neu: EqEinstellung) {
        // For example, a preamp of 15 becomes 12 and a band at -20 becomes -12. The number of
        // bands is not checked here.
        val sauber = neu.copy(
            vorverstaerkung = neu.vorverstaerkung.coerceIn(-GRENZE_DB, GRENZE_DB),
            baender = neu.baender.map { it.coerceIn(-GRENZE_DB, GRENZE_DB) }
        )
        // Observers see the new value right away; apply writes to disk in the background.
        _eq.value = sauber
        // Bands are saved as one ";"-joined string, and lies splits them on the same separator.
        ablage.edit()
            .putBoolean("an", sauber.an)
            .putFloat("vor", sauber.vorverstaerkung)
            .putString("baender", sauber.baender.joinToString(";"))
            .putString("name", sauber.voreinstellung)
            .apply()
    }

    // Ein einzelnes Band ziehen heißt: von der Voreinstellung weg —
    // ab da gilt die eigene Kurve.
    fun band(index: Int, db: Float) = setze(
        _eq.value.copy(
            baender = _eq.value.baender.toMutableList().also { it[index] = db },
            voreinstellung = ""
        )
    )

    /**
     * Like band, a manual preamp change clears the preset name.
     */
    fun vorverstaerkung(db: Float) =
        setze(_eq.value.copy(vorverstaerkung = db, voreinstellung = ""))

    /**
     * Turning the equalizer on or off keeps the curve and the preset name.
     */
    fun schalte(an: Boolean) = setze(_eq.value.copy(an = an))

    // Eine Voreinstellung wählen: übernimmt ihre Kurve und setzt die
    // Vorverstärkung zurück.
    fun waehle(name: String) {
        // An unknown name is silently ignored and changes nothing.
        val kurve = VOREINSTELLUNGEN[name] ?: return
        setze(_eq.value.copy(vorverstaerkung = 0f, baender = kurve, voreinstellung = name))
    }

    // Kein gespeicherter Stand → flach. Passt die gespeicherte Bänderzahl
    // nicht zu FREQUENZEN, gelten ebenfalls die Nullen.
    private fun lies(): EqEinstellung {
        // Parts that do not parse are dropped, so a damaged entry also ends up with the wrong
        // count. For example, "1;x;3;…" with one bad value leaves nine numbers and falls back to
        // zeros.
        val alt = ablage.getString("baender", null)?.split(';')
            ?.mapNotNull { it.toFloatOrNull() }
            ?.takeIf { it.size == FREQUENZEN.size }
        // If nothing is stored, the equalizer is on, the preamp is 0 and the preset is "Normal".
        return EqEinstellung(
            an = ablage.getBoolean("an", true),
            vorverstaerkung = ablage.getFloat("vor", 0f),
            baender = alt ?: List(FREQUENZEN.size) { 0f },
            voreinstellung = ablage.getString("name", "Normal") ?: ""
        )
    }

    companion object {
        // Mittenfrequenzen der Bänder in Hz.
        val FREQUENZEN = floatArrayOf(
            60f, 170f, 310f, 600f, 1000f, 3000f, 6000f, 12000f, 14000f, 16000f,
        )

        // Größte Anhebung bzw. Absenkung in dB.
        const val GRENZE_DB = 12f

        /**
         * These labels are in the same order as FREQUENZEN.
         */
        val BESCHRIFTUNG = listOf("60", "170", "310", "600", "1K", "3K", "6K", "12K", "14K", "16K")

        // Voreinstellungen: Name → Kurve in dB je Band.
        val VOREINSTELLUNGEN: Map<String, List<Float>> = linkedMapOf(
            "Normal"  to listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f),
            "Auto"    to listOf(4f, 3f, 1f, -1f, -2f, 0f, 2f, 3f, 3f, 2f),
            "Bass"    to listOf(8f, 7f, 5f, 2f, 0f, 0f, 0f, 0f, 0f, 0f),
            "Höhen"   to listOf(0f, 0f, 0f, 0f, 0f, 2f, 5f, 7f, 8f, 8f),
            "Club"    to listOf(0f, 0f, 3f, 5f, 5f, 5f, 3f, 0f, 0f, 0f),
            "Dance"   to listOf(8f, 6f, 2f, 0f, 0f, -4f, -5f, -5f, 0f, 0f),
            "Pop"     to listOf(-1f, 3f, 5f, 6f, 4f, 0f, -1f, -1f, -1f, -1f),
            "Rock"    to listOf(6f, 4f, -4f, -6f, -2f, 3f, 6f, 8f, 8f, 8f),
            "Klassik" to listOf(0f, 0f, 0f, 0f, 0f, 0f, -5f, -5f, -5f, -7f),
            "Sprache" to listOf(-6f, -3f, 0f, 3f, 5f, 5f, 3f, 0f, -2f, -4f),
        )

        /**
         * Together with the synchronized block in von, this forms double-checked locking, so only
         * one instance is ever created.
         */
        @Volatile
        private var einzige: Klang? = null

        /**
         * The instance keeps the application context rather than the passed-in one.
         */
        fun von(context: Context): Klang {
            einzige?.let { return it }
            return synchronized(this) {
                einzige ?: Klang(context.applicationContext).also { einzige = it }
            }
        }
    }
}
