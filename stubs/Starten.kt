/*
 * The start command: runs the app under Robolectric as Android would (Telefon), on the folder
 * given by -Dmusik.ordner, does the steps of -Dmusik.schritte one after another, prints the texts
 * on screen and writes a screenshot after each step to target/bildschirm, and the connection log's
 * new lines.
 *
 * Steps, separated by ';': erlauben (like tapping "allow": installing from this app where the
 * app sent the user to that setting, else read access), tippe:TEXT (tippe:TEXT#N: the N-th
 * control showing TEXT), schreibe:TEXT (into the first text field) or schreibe:FELD=TEXT,
 * warte:SEKUNDEN, zurueck; and what Android or another device does: schliessen, oeffnen,
 * taste:NAME (play, pause, playpause, weiter, zurueck), auto:PFAD, autosuche:TEXT,
 * oeffne:DATEI (a file of the folder, "open with"), teile:TEXT (a shared text). In TEXT of
 * schreibe and teile, \n is a line break.
 */
package de.mireria.musik.stubs

import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import de.mireria.musik.MainActivity
import de.mireria.musik.Musikdienst
import de.mireria.musik.Protokoll
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Starten {
    private var dienst: ServiceController<Musikdienst>? = null
    private var aktivitaet: ActivityController<MainActivity>? = null

    /** Android legt den Dienst an, sobald jemand ihn bindet oder startet. */
    private fun dienst() = dienst ?: Telefon.dienst().also { dienst = it }

    /** Wie aus dem Startbildschirm oder mit „Öffnen mit“/„Teilen“: die laufende Activity bekommt die Absicht neu. */
    private fun oeffne(absicht: Intent? = null) {
        val laufend = aktivitaet
        if (laufend != null) {
            if (absicht != null) laufend.newIntent(absicht)
            return
        }
        dienst()
        aktivitaet = Telefon.starte(absicht)
    }

    @Test
    fun starten() {
        val ordner = File(System.getProperty("musik.ordner") ?: "src/test/resources/musik").absoluteFile
        val schritte = System.getProperty("musik.schritte").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        val bilder = File("target/bildschirm").apply { deleteRecursively(); mkdirs() }
        Telefon.einrichten(ordner)
        val protokoll = Protokoll.von(Telefon.app)
        var gelesen = protokoll.zeilen.value.firstOrNull()
        // Der Paketinstaller des Telefons meldet, wenn eine Installation fertig ist.
        Telefon.beimInstallieren { println("   Paketinstaller: ${if (it) "installiert" else "nicht installiert"}") }
        // Nach jedem Schritt: der Bildschirm und was neu im Verbindungsprotokoll steht.
        fun zeige(nummer: Int) {
            val a = aktivitaet?.get()
            if (a == null) println("   (App geschlossen)")
            else {
                val datei = File(bilder, "%02d.png".format(nummer))
                Telefon.bild(a, datei)
                println("   Bildschirm (${datei.path}):")
                Telefon.texte(a).forEach { println("   $it") }
            }
            protokoll.zeilen.value.takeWhile { it != gelesen }.reversed().forEach { println("   Protokoll: ${it.text}") }
            gelesen = protokoll.zeilen.value.firstOrNull()
        }
        println("== Schritt 0: Start")
        oeffne()
        Telefon.warte(500)
        zeige(0)
        schritte.forEachIndexed { i, schritt ->
            println("== Schritt ${i + 1}: $schritt")
            val a = aktivitaet?.get()
            val wert = schritt.substringAfter(':', "")
            val text = wert.replace("\\n", "\n")
            val art = schritt.substringBefore(':')
            when {
                a == null && art in setOf("tippe", "schreibe", "zurueck") -> println("   Die App ist geschlossen.")
                art == "erlauben" -> {
                    // Wie „Zulassen“: hat die App in die Einstellung fürs Installieren geschickt, dort der
                    // Schalter, sonst das Leserecht.
                    if (shadowOf(Telefon.app).peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        shadowOf(Telefon.app).nextStartedActivity
                        shadowOf(Telefon.app.packageManager).setCanRequestPackageInstalls(true)
                        println("   Installieren aus dieser App erlaubt")
                    } else {
                        Telefon.erlaubeLesen()
                        println("   Leserecht erteilt")
                    }
                    // Zurück aus den Einstellungen: die App kommt wieder nach vorn.
                    aktivitaet?.pause()
                    Telefon.warte(300)
                    aktivitaet?.resume()
                    Telefon.warte(500)
                }
                art == "tippe" -> Telefon.tippe(a!!, wert.substringBeforeLast('#'), wert.substringAfterLast('#', "").toIntOrNull() ?: 1)
                art == "schreibe" && '=' in text -> Telefon.schreibe(a!!, text.substringAfter('='), text.substringBefore('='))
                art == "schreibe" -> Telefon.schreibe(a!!, text)
                art == "warte" -> Telefon.warte(((wert.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                art == "zurueck" -> Telefon.zurueck(a!!)
                art == "schliessen" -> {
                    aktivitaet?.pause()?.stop()?.destroy()
                    dienst?.destroy()
                    aktivitaet = null
                    dienst = null
                }
                art == "oeffnen" -> oeffne()
                art == "taste" -> {
                    val code = TASTEN[wert] ?: error("Unbekannte Taste: $wert (${TASTEN.keys.joinToString()})")
                    val laufend = dienst
                    if (laufend != null) Telefon.taste(laufend.get(), code)
                    else dienst = Telefon.tasteOhneDienst(code).also { println("   Dienst ${if (it == null) "nicht " else ""}gestartet") }
                }
                art == "auto" -> { dienst(); Telefon.auto(wert).forEach { println("   Auto: $it") } }
                art == "autosuche" -> { dienst(); Telefon.autosuche(wert).forEach { println("   Auto: $it") } }
                art == "oeffne" -> oeffne(Intent(Intent.ACTION_VIEW, MedienSpeicher.adresse(File(ordner, wert))))
                art == "teile" -> oeffne(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))
                else -> error("Unbekannter Schritt: $schritt")
            }
            Telefon.warte(300)
            zeige(i + 1)
        }
        aktivitaet?.pause()?.stop()?.destroy()
        dienst?.destroy()
    }

    private companion object {
        val TASTEN = mapOf(
            "play" to KeyEvent.KEYCODE_MEDIA_PLAY,
            "pause" to KeyEvent.KEYCODE_MEDIA_PAUSE,
            "playpause" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            "weiter" to KeyEvent.KEYCODE_MEDIA_NEXT,
            "zurueck" to KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        )
    }
}
