/*
 * Holds four Natuerlich.schluessel keys of one Stueck, for filename, title, artist and album,
 * computed once at construction.
 */
package de.mireria.musik

/** Vorab berechnete Sortierschlüssel eines Stücks. */
class Sortiert(val s: Stueck) {
    val datei = Natuerlich.schluessel(s.dateiname)
    val titel = Natuerlich.schluessel(s.titel)
    val kuenstler = Natuerlich.schluessel(s.kuenstlerOderUnbekannt)
    val album = Natuerlich.schluessel(s.albumOderUnbekannt)
}
