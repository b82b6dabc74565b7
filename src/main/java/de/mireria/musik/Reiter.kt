/*
 * Lists the library tabs in display order, each with its shown title.
 */
package de.mireria.musik

/**
 * Die Reiter der Bibliothek mit ihrem Titel.
 */
enum class Reiter(val titel: String) {
    Titel("Titel"),
    Alben("Alben"),
    Interpreten("Interpreten"),
    Ordner("Ordner"),
    Listen("Listen"),
    DAB(Radio.NAME),
    Podcasts("Podcasts"),
}
