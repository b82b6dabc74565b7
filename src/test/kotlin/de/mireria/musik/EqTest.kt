/*
 * Checks EqProzessor on a generated 60 Hz tone, and the preset choice in the equalizer screen.
 * pegel feeds one second of 16-bit mono sine at 44.1 kHz through a processor built with the given
 * setting and fade factor. It returns the RMS of the output after half a second of settling. The
 * tests compare these levels against a flat setting.
 */
package de.mireria.musik

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import de.mireria.musik.stubs.Telefon
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EqTest {
    /** Effektivwert eines 60-Hz-Tons nach dem EqProzessor mit dieser Einstellung. */
    private fun pegel(e: EqEinstellung, faktor: Float = 1f): Double {
        // The setting is passed as a lambda, and the Ausblendung factor lowers the level; the test
        // below uses 0.25.
        val eq = EqProzessor({ e }, Ausblendung().apply { this.faktor = faktor })
        eq.configure(AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT))
        // configure and then flush put the processor into a state where queueInput accepts data.
        eq.flush(AudioProcessor.StreamMetadata.DEFAULT)
        val n = 44_100
        val ein = ByteBuffer.allocateDirect(n * 2).order(ByteOrder.nativeOrder())
        // With amplitude 4000, a flat EQ gives an RMS of 4000/√2 ≈ 2828, the value asserted within
        // 100.
        for (i in 0 until n) ein.putShort((4000 * sin(2 * PI * 60 * i / 44_100)).toInt().toShort())
        ein.flip()
        var summe = 0.0
        var zahl = 0
        while (ein.hasRemaining()) {
            eq.queueInput(ein)
            val aus = eq.output
            while (aus.hasRemaining()) {
                // Drains all output for each input chunk before queueing more.
                val x = aus.short.toDouble()
                // Die erste halbe Sekunde ist Einschwingen.
                if (zahl++ > n / 2) summe += x * x
            }
        }
        // Averages only over the samples counted after the first half second.
        return sqrt(summe / (zahl - n / 2))
    }

    @Test
    fun baenderVoreinstellungUndAusblendenAendernDenTon() {
        val flach = pegel(EqEinstellung())
        assertEquals(4000 / sqrt(2.0), flach, 100.0)
        val bass = pegel(EqEinstellung(baender = Klang.VOREINSTELLUNGEN.getValue("Bass")))
        assertTrue("Bass hebt 60 Hz: $bass gegen $flach", bass > flach * 2)
        // Band 0 at -12 dB must cut the 60 Hz tone to below half of the flat level.
        val leise = pegel(EqEinstellung(baender = List(10) { if (it == 0) -12f else 0f }))
        assertTrue("-12 dB bei 60 Hz: $leise", leise < flach / 2)
        // With an=false the Bass preset is ignored, and the level stays flat within 100.
        assertEquals(flach, pegel(EqEinstellung(an = false, baender = Klang.VOREINSTELLUNGEN.getValue("Bass"))), 100.0)
        assertTrue(pegel(EqEinstellung(), faktor = 0.25f) < flach / 2)
    }

    @Test
    fun voreinstellungImEqualizerfenster() {
        val dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        // Waits until the equalizer entry shows as off before tapping it.
        Telefon.warteAuf { "Equalizer, aus" in Telefon.texte(a) }
        Telefon.tippe(a, "Equalizer, aus")
        Telefon.tippe(a, "Voreinstellung Bass, aus")
        assertEquals(Klang.VOREINSTELLUNGEN.getValue("Bass"), Klang.von(a).eq.value.baender)
        dienst.destroy()
    }
}
