/*
 * Checks how the update screen handles failures, driven by the stub network `Netz` and the stub
 * phone UI `Telefon`. First the stub offers the version the app already has, and the screen
 * reports it as current. Then a newer version with a broken download shows an error, leaves no
 * file behind, and loads on retry. The test ends with direct checks of `istNeuer`.
 */
package de.mireria.musik

import android.provider.Settings
import de.mireria.musik.stubs.Netz
import de.mireria.musik.stubs.Telefon
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class AktualisierungFehlerTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @Before
    fun anfang() {
        // Das Update-Objekt lebt über einen Test hinaus; jeder beginnt wie eine frisch gestartete App.
        Aktualisierung._stand.value = Aktualisierung.Stand.Ruhe
        // A time far before any clock reading, so the app asks at once. Half of Long.MIN_VALUE
        // leaves room to subtract it from a positive time without overflow.
        Aktualisierung.zuletztGefragt = Long.MIN_VALUE / 2
    }

    @After
    fun ende() {
        dienst?.destroy()
        // `Netz` is shared between tests, so its defaults are restored after each one.
        Netz.updateFassung = "0.13.0"
        Netz.updateKaputt = false
    }

    @Test
    fun gleicheFassungKaputterDownloadUndVersionsvergleich() {
        Netz.updateFassung = "0.12.1"
        dienst = Telefon.mitLeserecht()
        val a = Telefon.starte().get()
        assertTrue(Telefon.warteAuf { Telefon.texte(a).contains("Morgen") })
        Telefon.tippe(a, "Menü")
        Telefon.tippe(a, "Version & Update")
        // Beim Start hat die App schon nachgesehen: gleiche Fassung, also aktuell.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "Das ist die neueste Fassung." in Telefon.texte(a) })

        // Ein abgerissener Download zeigt seinen Fehler; erneut versucht, klappt es.
        Netz.updateFassung = "0.13.0"
        Netz.updateKaputt = true
        Telefon.tippe(a, "Erneut prüfen")
        assertTrue(Telefon.warteAuf { "Update installieren" in Telefon.texte(a) })
        Telefon.tippe(a, "Update installieren")
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { Telefon.texte(a).any { it.startsWith("Herunterladen ging nicht") } })
        // The broken download leaves no file at the target.
        assertFalse(Aktualisierung.ziel(a).exists())
        Netz.updateKaputt = false
        Telefon.tippe(a, "Erneut versuchen")
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "0.13.0 ist geladen." in Telefon.texte(a) })

        // Parts are compared as numbers, since 10 > 9; compared as text, "1.10" would sort before
        // "1.9".
        assertTrue(istNeuer("1.10", "1.9"))
        assertFalse(istNeuer("0.12.1", "0.12.1"))
        // A version with a suffix does not count as newer than the same version with ".0".
        assertFalse(istNeuer("1.2-beta", "1.2.0"))
    }
}
