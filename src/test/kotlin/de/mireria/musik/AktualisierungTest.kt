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
class AktualisierungTest {
    private var dienst: ServiceController<Musikdienst>? = null

    @Before
    fun anfang() {
        // Das Update-Objekt lebt über einen Test hinaus; jeder beginnt wie eine frisch gestartete App.
        Aktualisierung._stand.value = Aktualisierung.Stand.Ruhe
        Aktualisierung.zuletztGefragt = Long.MIN_VALUE / 2
    }

    @After
    fun ende() {
        dienst?.destroy()
        Netz.updateFassung = "0.13.0"
        Netz.updateKaputt = false
    }

    @Test
    fun neueFassungWirdGeladenGeprueftUndInstalliert() {
        dienst = Telefon.mitLeserecht()
        val aktivitaet = Telefon.starte()
        val a = aktivitaet.get()
        // Beim Start fragt die App einmal nach der neuen Fassung.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "Update verfügbar" in Telefon.texte(a) })
        Telefon.tippe(a, "Herunterladen")
        // Geladen und geprüft; ohne Freigabe bittet der Dialog darum.
        assertTrue(Telefon.texte(a).toString(), Telefon.warteAuf { "0.13.0 ist geladen." in Telefon.texte(a) })
        Telefon.tippe(a, "Erlauben")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(Telefon.app).nextStartedActivity.action)

        // Mit der Freigabe zurück in der App: die Datei geht an den Paketinstaller.
        var installiert = false
        Telefon.beimInstallieren { installiert = it }
        shadowOf(Telefon.app.packageManager).setCanRequestPackageInstalls(true)
        aktivitaet.pause()
        Telefon.warte(300)
        aktivitaet.resume()
        assertTrue(Aktualisierung.stand.value.toString(), Telefon.warteAuf { installiert })
    }
}
