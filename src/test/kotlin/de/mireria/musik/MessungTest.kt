/*
 * Tests the device measurement offered in the protocol screen, and the recording done by MessSenke
 * and Messbuch. The first test plays the Telefon.MIX tracks, starts the measurement from the menu,
 * then reads mix counts, time gaps and the WAV path from the report line. The second wraps an
 * AudioSink proxy in MessSenke to check that a recording started after configure uses that format.
 */
package de.mireria.musik

import de.mireria.musik.stubs.Telefon
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.audio.AudioSink
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MessungTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @After
    fun ende() { dienst?.destroy() }

    @Test
    fun gerateMessungSchreibtBerichtUndWav() {
        dienst = Telefon.mitLeserecht(Telefon.MIX)
        val a = Telefon.starte().get()
        assertTrue(Telefon.warteAuf { Telefon.texte(a).contains("Mix Eins") })
        Telefon.tippe(a, "Menü")
        Telefon.tippe(a, "Verbindungsprotokoll")
        Telefon.tippe(a, "Geräte-Messung für den Rechner anlegen")
        // The first protocol line that starts with Geräte-Messung, or null while there is none.
        val bericht = { Protokoll.von(a).zeilen.value.firstOrNull { it.text.startsWith("Geräte-Messung") }?.text }
        assertTrue(Telefon.warteAuf(60_000) { bericht() != null })
        val text = bericht()!!
        // Der Übergang lief ohne Zeitlücke durch; die Aufnahme liegt als WAV vor.
        assertTrue(text, text.contains("gemischt 1, Notschnitte 0"))
        assertTrue(text, text.contains("Zeitlücken: 0"))
        // The WAV path is taken from the 'Aufnahme:' part of the report.
        val wav = File(Regex("Aufnahme: (.+)").find(text)!!.groupValues[1])
        // A canonical WAV header is 44 bytes, so a longer file holds samples, and 'RIFF' starts
        // the container.
        assertTrue(text, wav.length() > 44 && String(wav.readBytes().copyOf(4)) == "RIFF")
        assertTrue(Telefon.texte(a).toString(), Telefon.texte(a).any { it.contains("Geräte-Messung: „Mix Eins“ → „Mix Zwei“") })
    }

    @Test
    fun messbuchNachDemFormatAngeschaltetZaehltInDiesemFormat() {
        // handleBuffer returns true, so buffers count as consumed; every other method returns
        // null.
        val innen = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AudioSink::class.java)) { _, m, _ ->
            if (m.name == "handleBuffer") true else null
        } as AudioSink
        val buch = Messbuch()
        val senke = MessSenke(innen, buch)
        senke.configure(Format.Builder().setSampleMimeType(MimeTypes.AUDIO_RAW).setSampleRate(44_100).setChannelCount(1)
            .setPcmEncoding(C.ENCODING_PCM_16BIT).build(), 0, null)
        // The book starts after configure, so it must take over the format that was already set.
        buch.start()
        // 8 bytes of 16-bit mono make 4 frames, which the stop line must report.
        senke.handleBuffer(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN), 0, 1)
        assertEquals(1, buch.mitschnitte.single().kanaele)
        val zeile = buch.stopp().first.single()
        assertTrue(zeile, zeile.contains("frames=4"))
    }
}
