/*
 * Builds lookup maps and sorted group lists over one fixed list of pieces. The map by id is built
 * at construction, while the path, file name, album, artist and folder views are computed on first
 * access and then cached. Every group list is ordered by alphabetisch.
 */
package de.mireria.musik

/** Ansichten über die Stücke in [alle]. */
class Abzug(val alle: List<Stueck>) {
    /** Zugriff auf das einzelne Stück per Kennung. */
    val nachId: Map<Long, Stueck> = alle.associateBy { it.id }

    /** Zugriff auf das einzelne Stück per Pfadschlüssel. */
    val nachPfad: Map<String, Stueck> by lazy { alle.associateBy { Pfade.schluessel(it.pfad) } }

    /** Stücke nach Dateiname (letzter Teil des Pfadschlüssels) gruppiert. */
    val nachDateiname: Map<String, List<Stueck>> by lazy {
        // The key is the text after the last slash of the path key, so pieces with the same file
        // name in different folders share one list.
        alle.groupBy { Pfade.schluessel(it.pfad).substringAfterLast('/') }
    }

    /** Alben nach Album-Kennung gruppiert, alphabetisch sortiert. */
    val alben: List<Gruppe> by lazy {
        alle.groupBy { it.albumId }
            .map { (id, stuecke) ->
                val kuenstler = stuecke.map { it.kuenstlerOderUnbekannt }.distinct()
                // The album name comes from the first piece. Two or more distinct artists make
                // singleOrNull return null, so "Verschiedene Interpreten" is used.
                Gruppe(stuecke.first().albumOderUnbekannt, kuenstler.singleOrNull()
                    ?: "Verschiedene Interpreten", id.toString(), stuecke)
            }.alphabetisch()
    }

    /** Interpreten mit Anzahl ihrer Stücke, alphabetisch sortiert. */
    val interpreten: List<Gruppe> by lazy {
        alle.groupBy { it.kuenstlerOderUnbekannt }
            .map { (kuenstler, stuecke) -> Gruppe(kuenstler, anzahl(stuecke.size), stuecke = stuecke) }
            .alphabetisch()
    }

    /** Ordner mit ihren nach Dateiname sortierten Stücken, alphabetisch sortiert. */
    val ordner: List<Gruppe> by lazy {
        // Trailing slashes are trimmed before taking the last segment, so "a/b/" gives "b". A
        // blank result, as for "/", falls back to the full folder string, which also serves as the
        // tie-break key.
        alle.groupBy { it.ordner }.map { (ordner, stuecke) ->
            Gruppe(
                ordner.trimEnd('/').substringAfterLast('/').ifBlank { ordner },
                anzahl(stuecke.size),
                ordner,
                Sortierung.sortiere(stuecke, Sortierung.DATEINAME),
            )
        }.alphabetisch()
    }

    /** Sortiert natürlich nach dem Namen, bei Gleichstand nach dem Schlüssel der Gruppe. */
    private fun List<Gruppe>.alphabetisch(): List<Gruppe> =
        map { it to Natuerlich.schluessel(it.name) }
            .sortedWith(compareBy<Pair<Gruppe, String>, String>(Natuerlich) { (_, name) -> name }.thenBy { (gruppe, _) -> gruppe.schluessel })
            .map { (gruppe, _) -> gruppe }
}

/** Unterzeile einer Gruppe mit [n] Stücken. */
fun anzahl(n: Int): String = if (n == 1) "1 Stück" else "$n Stücke"
