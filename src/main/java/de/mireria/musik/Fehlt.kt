/*
 * Converts a missing entry and its position to and from one tab-separated line that starts with a
 * fixed prefix. zeile turns tabs and line breaks in fields into spaces, so its columns split back
 * apart in aus. aus returns null for lines without the prefix, without a path or title, or without
 * a numeric position.
 */
package de.mireria.musik

/** Ein fehlender Eintrag mit der Ordnungsnummer, unter der er stand. */
data class Fehlt(val stelle: Int, val eintrag: ImportEintrag) {

    /** Zeile im Format `#LOGE-FEHLT:` + Tab-Spalten. Felder ohne Wert bleiben leer. */
    fun zeile(): String = PRAEFIX + listOf(
        stelle.toString(),
        eintrag.pfad.orEmpty(),
        eintrag.interpret.orEmpty(),
        eintrag.titel.orEmpty(),
        eintrag.dauerS?.toString().orEmpty(),
    ).joinToString("\t") { it.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ') }

    companion object {
        const val PRAEFIX = "#LOGE-FEHLT:"

        /** Eine Zeile → fehlender Eintrag (oder null, wenn es keine solche ist). */
        fun aus(zeile: String): Fehlt? {
            if (!zeile.startsWith(PRAEFIX)) return null
            val f = zeile.removePrefix(PRAEFIX).split('\t')
            // Missing, blank or whitespace-only columns become null. For example,
            // "#LOGE-FEHLT:3\t\tX\tY\t" gives position 3, no path, interpret X, title Y and no
            // duration.
            fun feld(i: Int): String? = f.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() }
            val eintrag = ImportEintrag(
                pfad = feld(1),
                interpret = feld(2),
                titel = feld(3),
                dauerS = feld(4)?.toIntOrNull(),
            )
            if (eintrag.pfad == null && eintrag.titel == null) return null // ohne Kennung keine Zuordnung
            // split always yields at least one element, so f[0] exists even for the bare prefix.
            val stelle = f[0].trim().toIntOrNull() ?: return null
            return Fehlt(stelle, eintrag)
        }
    }
}
