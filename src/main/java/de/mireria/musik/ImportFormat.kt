/*
 * Lists the formats an ImportDatei can report, each carrying its user-facing label in anzeige,
 * often naming the producing program.
 */
package de.mireria.musik

enum class ImportFormat(val anzeige: String) {
    M3U("M3U"),
    PLS("PLS"),
    XSPF("XSPF (VLC, foobar)"),
    WPL("Windows Media Player"),
    B4S("Winamp B4S"),
    ASX("ASX"),
    AIMP("AIMP"),
    ITUNES("iTunes-Mediathek"),
    TABELLE("Tabelle/CSV"),
    SPOTIFY("Spotify-Datenexport"),
    VIRTUALDJ("VirtualDJ"),
    REKORDBOX("rekordbox"),
    TRAKTOR("Traktor"),
    SERATO("Serato-Crate"),
    ZIP("ZIP-Archiv"),
    TEXT("Text"),
}
