/*
 * Checks that ListenImport.lies recognises many playlist formats from the bytes and the file name
 * and maps each entry to path, artist, title and duration. The helper lies flattens the result
 * into strings: the format name, then a '#name' line for each list followed by one
 * 'pfad|interpret|titel|dauerS' line for each entry. That way a single assertEquals compares
 * everything, nulls included. The tests cover text, XML and binary formats, ZIP archives, and path
 * handling in Pfade.
 */
package de.mireria.musik

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenImportTest {
    /** Format, Listenname und je Eintrag „pfad|interpret|titel|dauer“. */
    private fun lies(text: String, datei: String) = lies(text.toByteArray(), datei)
    private fun lies(bytes: ByteArray, datei: String): List<String> {
        val d = ListenImport.lies(bytes, datei)
        // Null fields print as 'null', which is how a missing artist, title or duration appears in
        // the expectations.
        return listOf(d.format.name) + d.listen.flatMap { l ->
            listOf("#" + l.name) + l.eintraege.map { "${it.pfad}|${it.interpret}|${it.titel}|${it.dauerS}" }
        }
    }

    @Test
    fun textformate() {
        // The leading BOM is skipped, #PLAYLIST names the list and 'Band - Lied' splits at ' - '.
        // The VirtualDJ length 300.5 becomes 300, so durations are cut to whole seconds. The
        // relative mix.mp3 resolves to /mix.mp3 because x.m3u has no folder.
        assertEquals(
            listOf("M3U", "#Party", "/musik/lied.mp3|Band|Lied|125", "/mix.mp3|DJ|Mix|300"),
            lies("\uFEFF#EXTM3U\n#PLAYLIST:Party\n#EXTINF:125,Band - Lied\n/musik/lied.mp3\n" +
                "#EXTVDJ:<artist>DJ</artist><title>Mix</title><songlength>300.5</songlength>\nmix.mp3\n", "x.m3u"),
        )
        // An HLS stream playlist yields the format but no lists.
        assertEquals(listOf("M3U"), lies("#EXTM3U\n#EXT-X-TARGETDURATION:10\nteil1.ts\n", "strom.m3u8"))
        // PLS carries no list name here, so the name comes from the file name without extension;
        // with no length the duration is null.
        assertEquals(
            listOf("PLS", "#p", "/musik/a.mp3|Band|Lied|null"),
            lies("[playlist]\nFile1=/musik/a.mp3\nTitle1=Band - Lied\nNumberOfEntries=1\n", "p.pls"),
        )
        // AIMP lines are path|title|artist|album, so title and artist swap places in the output.
        assertEquals(
            listOf("AIMP", "#Meine", "/musik/a.mp3|Band A|Titel A|null"),
            lies("#-----SUMMARY-----#\nName=Meine\n#-----CONTENT-----#\n/musik/a.mp3|Titel A|Band A|Album\n", "a.aimppl4"),
        )
        // Plain text: the 'Heute:' header yields no entry, a leading time or list number is
        // dropped, and both the en dash and the hyphen split artist from title.
        assertEquals(
            listOf("TEXT", "#t", "null|Band|Lied|null", "null|Andere|Zweites|null"),
            lies("Heute:\n03:12 Band – Lied\n2. Andere - Zweites\n", "t.txt"),
        )
        // A ';' separated table with named columns for track and artist.
        assertEquals(
            listOf("TABELLE", "#t", "null|Band|Lied|null"),
            lies("Track Name;Artist Name(s)\nLied;Band\n", "t.csv"),
        )
        // A Spotify JSON export: duration_ms 61000 gives 61 seconds, and msPlayed does not set the
        // duration.
        assertEquals(
            listOf("SPOTIFY", "#s", "null|Band|Lied|61"),
            lies("""[{"trackName":"Lied","artistName":"Band","msPlayed":1,"duration_ms":61000}]""", "s.json"),
        )
    }

    @Test
    fun xmlFormate() {
        // The file URL is decoded (%20 becomes a space), &amp; becomes &, and 61000 ms gives 61.
        assertEquals(
            listOf("XSPF", "#X", "/musik/a b.mp3|Band|Lied & Co|61"),
            lies("<?xml version=\"1.0\"?><playlist><title>X</title><trackList><track><location>file:///musik/a%20b.mp3</location>" +
                "<creator>Band</creator><title>Lied &amp; Co</title><duration>61000</duration></track></trackList></playlist>", "x.xspf"),
        )
        // Backslashes in Windows paths become slashes, and the drive letter stays.
        assertEquals(
            listOf("WPL", "#W", "C:/Musik/a.mp3|Band|Lied|61"),
            lies("<?wpl version=\"1.0\"?><smil><head><title>W</title></head><body><seq>" +
                "<media src=\"C:\\Musik\\a.mp3\" trackArtist=\"Band\" trackTitle=\"Lied\" duration=\"61000\"/></seq></body></smil>", "w.wpl"),
        )
        // The file: prefix is removed from Playstring, and Name splits into artist and title.
        assertEquals(
            listOf("B4S", "#B", "/musik/a.mp3|Band|Lied|61"),
            lies("<?xml version=\"1.0\"?><WinampXML><playlist label=\"B\"><entry Playstring=\"file:/musik/a.mp3\">" +
                "<Name>Band - Lied</Name><Length>61000</Length></entry></playlist></WinampXML>", "b.b4s"),
        )
        assertEquals(
            listOf("ASX", "#A", "/musik/a.mp3|Band|Lied|null"),
            lies("<asx version=\"3.0\"><title>A</title><entry><title>Lied</title><author>Band</author>" +
                "<ref href=\"/musik/a.mp3\"/></entry></asx>", "a.asx"),
        )
        assertEquals(
            listOf("ITUNES", "#Lieblinge", "/musik/a.mp3|Band|Lied|61"),
            lies("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>Tracks</key><dict><key>7</key><dict>" +
                "<key>Track ID</key><integer>7</integer><key>Name</key><string>Lied</string><key>Artist</key><string>Band</string>" +
                "<key>Total Time</key><integer>61000</integer><key>Location</key><string>file://localhost/musik/a.mp3</string>" +
                "</dict></dict><key>Playlists</key><array><dict><key>Name</key><string>Lieblinge</string>" +
                "<key>Playlist Items</key><array><dict><key>Track ID</key><integer>7</integer></dict></array></dict></array></dict></plist>", "i.xml"),
        )
        // songlength 61.7 is cut to 61.
        assertEquals(
            listOf("VIRTUALDJ", "#v", "/musik/a.mp3|Band|Lied|61"),
            lies("<VirtualFolder><song path=\"/musik/a.mp3\" artist=\"Band\" title=\"Lied\" songlength=\"61.7\"/></VirtualFolder>", "v.vdjfolder"),
        )
        // A playlist TRACK Key refers to a COLLECTION TrackID; TotalTime is already given in
        // seconds.
        assertEquals(
            listOf("REKORDBOX", "#Set", "/musik/a.mp3|Band|Lied|61"),
            lies("<DJ_PLAYLISTS><COLLECTION><TRACK TrackID=\"1\" Name=\"Lied\" Artist=\"Band\" TotalTime=\"61\" " +
                "Location=\"file://localhost/musik/a.mp3\"/></COLLECTION><PLAYLISTS><NODE Type=\"0\" Name=\"ROOT\">" +
                "<NODE Type=\"1\" Name=\"Set\"><TRACK Key=\"1\"/></NODE></NODE></PLAYLISTS></DJ_PLAYLISTS>", "r.xml"),
        )
        // The Traktor key '/:musik/:a.mp3' is DIR plus FILE with '/:' as separator, and it matches
        // the entry whose location is /musik/a.mp3.
        assertEquals(
            listOf("TRAKTOR", "#Set", "/musik/a.mp3|Band|Lied|61"),
            lies("<?xml version=\"1.0\"?><NML VERSION=\"19\"><COLLECTION><ENTRY TITLE=\"Lied\" ARTIST=\"Band\">" +
                "<LOCATION VOLUME=\"\" DIR=\"/:musik/:\" FILE=\"a.mp3\"/><INFO PLAYTIME=\"61\"/></ENTRY></COLLECTION>" +
                "<PLAYLISTS><NODE TYPE=\"FOLDER\" NAME=\"\$ROOT\"><SUBNODES><NODE TYPE=\"PLAYLIST\" NAME=\"Set\">" +
                "<PLAYLIST ENTRIES=\"1\"><ENTRY><PRIMARYKEY TYPE=\"TRACK\" KEY=\"/:musik/:a.mp3\"/></ENTRY></PLAYLIST>" +
                "</NODE></SUBNODES></NODE></PLAYLISTS></NML>", "t.nml"),
        )
    }

    @Test
    fun binaereFormate() {
        // A field is a 4-character tag, a 4-byte length (ByteBuffer writes big-endian by default)
        // and the payload.
        fun feld(kennung: String, inhalt: ByteArray) =
            kennung.toByteArray(Charsets.ISO_8859_1) + ByteBuffer.allocate(4).putInt(inhalt.size).array() + inhalt
        val crate = feld("vrsn", "1.0/Serato ScratchLive Crate".toByteArray(Charsets.UTF_16BE)) +
            feld("otrk", feld("ptrk", "musik/a.mp3".toByteArray(Charsets.UTF_16BE)))
        // '%%' in the crate file name becomes ' / ' in the list name, and the relative ptrk path
        // gains a leading slash.
        assertEquals(listOf("SERATO", "#Sets / Abend", "/musik/a.mp3|null|null|null"), lies(crate, "Sets%%Abend.crate"))

        // Builds an archive with one M3U and one image.
        val zip = ByteArrayOutputStream().also { aus ->
            ZipOutputStream(aus).use { z ->
                z.putNextEntry(ZipEntry("listen/eins.m3u"))
                z.write("#EXTM3U\n/musik/a.mp3\n".toByteArray())
                z.putNextEntry(ZipEntry("bild.jpg"))
                z.write(byteArrayOf(1, 2, 3))
            }
        }.toByteArray()
        // Only the M3U becomes a list, named after its entry file name without folder or
        // extension.
        assertEquals(listOf("ZIP", "#eins", "/musik/a.mp3|null|null|null"), lies(zip, "paket.zip"))
    }

    @Test
    fun pfadeWerdenAufgeloestUndVerglichen() {
        // '../' climbs one folder up from the list folder.
        assertEquals("/storage/emulated/0/musik/b.mp3", Pfade.aufloesen("../b.mp3", "/storage/emulated/0/musik/listen/"))
        assertEquals("C:/Musik/a.mp3", Pfade.aufloesen("C:\\Musik\\a.mp3", "/x"))
        // A content: URI is not a file path and gives null.
        assertEquals(null, Pfade.aufloesen("content://media/1", "/x"))
        // schluessel maps /sdcard to /storage/emulated/0 and lowercases, so paths compare
        // regardless of case.
        assertEquals("/storage/emulated/0/musik/a.mp3", Pfade.schluessel("/sdcard/Musik/A.mp3"))
        // Two trailing parts match: musik and x.mp3.
        assertEquals(2, Pfade.gemeinsamesEnde("/a/musik/x.mp3", "/b/musik/x.mp3"))
    }
}
