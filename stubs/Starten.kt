/*
 * The start command: runs the app under Robolectric as Android would (Telefon), on the folder
 * given by -Dmusik.ordner, does the steps of -Dmusik.schritte one after another, prints the texts
 * on screen and writes a screenshot after each step to target/bildschirm.
 *
 * Steps, separated by ';': erlauben (read access, like tapping "allow"), tippe:TEXT,
 * schreibe:TEXT (into the first text field), warte:SEKUNDEN, zurueck.
 */
package de.mireria.musik.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Starten {
    @Test
    fun starten() {
        val ordner = File(System.getProperty("musik.ordner") ?: "src/test/resources/musik").absoluteFile
        val schritte = System.getProperty("musik.schritte").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty)
        val bilder = File("target/bildschirm").apply { deleteRecursively(); mkdirs() }
        Telefon.einrichten(ordner)
        val dienst = Telefon.dienst()
        val aktivitaet = Telefon.starte()
        Telefon.warte(500)
        zeige(aktivitaet.get(), 0, "Start", bilder)
        schritte.forEachIndexed { i, schritt ->
            val a = aktivitaet.get()
            val wert = schritt.substringAfter(':', "")
            when (schritt.substringBefore(':')) {
                "erlauben" -> {
                    Telefon.erlaubeLesen()
                    aktivitaet.pause().resume()
                    Telefon.warte(500)
                }
                "tippe" -> Telefon.tippe(a, wert)
                "schreibe" -> Telefon.schreibe(a, wert)
                "warte" -> Telefon.warte(((wert.toDoubleOrNull() ?: 1.0) * 1000).toLong())
                "zurueck" -> Telefon.zurueck(a)
                else -> error("Unbekannter Schritt: $schritt")
            }
            Telefon.warte(300)
            zeige(aktivitaet.get(), i + 1, schritt, bilder)
        }
        aktivitaet.pause().stop().destroy()
        dienst.destroy()
    }

    private fun zeige(a: android.app.Activity, nummer: Int, schritt: String, bilder: File) {
        val datei = File(bilder, "%02d.png".format(nummer))
        Telefon.bild(a, datei)
        println("== Schritt $nummer: $schritt  (${datei.path})")
        Telefon.texte(a).forEach { println("   $it") }
    }
}
