/*
 * Gathers pieces, albums, artists, folders and lists into one Daten, calling each source in turn.
 */
package de.mireria.musik

/** Lädt alles, was der Bildschirm braucht, auf einmal: Stücke, Gruppen, Listen mit ihrer Anzahl. */
suspend fun datenLaden(bibliothek: Bibliothek, listen: Wiedergabelisten): Daten {
    val stuecke = bibliothek.alle()
    return Daten(
        alle = stuecke,
        alben = bibliothek.alben(),
        interpreten = bibliothek.interpreten(),
        ordner = bibliothek.ordner(),
        listen = listen.alle().map { Pair(it, listen.stuecke(it).size) },
    )
}
