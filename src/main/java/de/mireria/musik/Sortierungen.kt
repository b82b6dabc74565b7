/*
 * Keeps the sort order for each view in private SharedPreferences and mirrors it in a StateFlow.
 * The stored entries are read once at construction, setze writes to both places, and fuer falls
 * back to the view's default. von gives one shared instance built on the application context.
 */
package de.mireria.musik

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wie eine Ansicht angeordnet ist. Jede Ansicht hat ihre Vorgabe; was man
 * umstellt, wird je Ansicht gespeichert.
 */
class Sortierungen private constructor(context: Context) {

    private val ablage = context.getSharedPreferences("sortierung", Context.MODE_PRIVATE)

    /**
     * lies runs during construction and reads ablage, so ablage must be declared above this line.
     */
    private val _stand = MutableStateFlow(lies())

    /** Ansicht → Sortierung. Es stehen nur gespeicherte Einträge; sonst gilt die Vorgabe. */
    val stand: StateFlow<Map<String, Sortierung>> = _stand.asStateFlow()

    /** Wie diese Ansicht sortiert ist – oder `null`, wo sie nicht sortiert wird. */
    fun fuer(art: String): Sortierung? =
        if (art in VORGABEN) _stand.value[art] ?: VORGABEN.getValue(art) else null

    fun setze(art: String, sortierung: Sortierung) {
        // Unknown views are ignored, so neither the stored file nor the map gains keys outside
        // VORGABEN.
        if (art !in VORGABEN) return
        ablage.edit().putString(art, sortierung.name).apply()
        _stand.value = _stand.value + (art to sortierung)
    }

    /**
     * A stored name that matches no entry is dropped, so that view falls back to its default.
     */
    private fun lies(): Map<String, Sortierung> = VORGABEN.keys.mapNotNull { art ->
        ablage.getString(art, null)
            ?.let { name -> Sortierung.entries.firstOrNull { it.name == name } }
            ?.let { art to it }
    }.toMap()

    companion object {
        // Vorgabe je Ansicht; nur diese Ansichten werden sortiert.
        val VORGABEN = mapOf(
            "alle" to Sortierung.TITEL,
            "album" to Sortierung.SPUR,
            "interpret" to Sortierung.INTERPRET,
            "ordner" to Sortierung.DATEINAME,
        )

        @Volatile
        private var einzige: Sortierungen? = null

        // The field is checked again inside the lock, so two callers racing here end up sharing
        // one instance.
        fun von(context: Context): Sortierungen = einzige ?: synchronized(this) {
            einzige ?: Sortierungen(context.applicationContext).also { einzige = it }
        }
    }
}
