/*
 * Holds one playlist row before matching and derives two views from it: whether the path is a web
 * address, and a display text that prefers tags over the bare file name.
 */
package de.mireria.musik

/** Eine Zeile einer Wiedergabeliste (noch ohne Abgleich mit unserer Sammlung). */
data class ImportEintrag(
    val pfad: String? = null,
    val interpret: String? = null,
    val titel: String? = null,
    val dauerS: Int? = null,
) {
    /** Eine Zeile mit http(s)-Adresse meint Webradio, keine Datei. */
    val istStream: Boolean get() =
        pfad?.startsWith("http://", true) == true || pfad?.startsWith("https://", true) == true

    /** Anzeigetext: "Interpret - Titel", sonst der Dateiname, sonst "?". */
    val anzeige: String get() {
        // Blank tags are dropped, so interpret "ABBA" with a blank titel gives "ABBA"; both blank
        // fall through to the file name.
        val mitArtist = listOfNotNull(
            interpret?.takeIf { it.isNotBlank() }, titel?.takeIf { it.isNotBlank() },
        ).joinToString(" - ")
        if (mitArtist.isNotEmpty()) return mitArtist
        // Ohne Tags bleibt der Dateiname — ohne Pfadteile, damit's lesbar bleibt.
        val datei = pfad?.replace('\\', '/')?.substringAfterLast('/') ?: "?"
        return datei
    }
}
