/*
 * Sorts a list of Stueck by one of four criteria. Each criterion is a chain of comparators that
 * falls back to the file name and finally to the path, so ties are broken the same way every time.
 */
package de.mireria.musik

/** Wie die Stücke einer Liste angeordnet sind. */
enum class Sortierung(val anzeige: String) {
    DATEINAME("Dateiname"),
    SPUR("Spurnummer"),
    TITEL("Titel"),
    INTERPRET("Interpret");

    companion object {
        fun sortiere(stuecke: List<Stueck>, sortierung: Sortierung): List<Stueck> {
            val vergleich = when (sortierung) {
                DATEINAME -> compareBy<Sortiert, String>(Natuerlich) { it.datei }
                // Within one cd, numbered tracks come first in ascending order, and tracks without
                // a positive number follow in file-name order. For example, spur 3 sorts before
                // spur 0.
                SPUR -> compareBy<Sortiert> { it.s.cd }
                    .thenBy { if (it.s.spur > 0) 0 else 1 }
                    .thenBy { it.s.spur }
                    .thenBy(Natuerlich) { it.datei }
                TITEL -> compareBy<Sortiert, String>(Natuerlich) { it.titel }
                    .thenBy(Natuerlich) { it.datei }
                // Sorting by artist, then album, then cd and track keeps each artist's albums
                // together in playing order.
                INTERPRET -> compareBy<Sortiert, String>(Natuerlich) { it.kuenstler }
                    .thenBy(Natuerlich) { it.album }
                    .thenBy { it.s.cd }
                    .thenBy { it.s.spur }
                    .thenBy(Natuerlich) { it.datei }
            }
            // Bei Gleichstand entscheidet der Pfad, damit die Reihenfolge eindeutig ist.
            return stuecke.map { Sortiert(it) }
                .sortedWith(vergleich.thenBy { it.s.pfad })
                .map { it.s }
        }
    }
}
