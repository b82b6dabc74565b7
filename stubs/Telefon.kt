/*
 * The host's part under Robolectric, as Android would do it for the app: the MediaStore and MP3
 * stand-ins, read access granted like a user tapping "allow", Musikdienst created and bound for
 * the MediaController, MainActivity launched; then reading the screen's texts through the Compose
 * semantics, tapping and typing, going back, letting time pass, and screenshots.
 */
package de.mireria.musik.stubs

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Process
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionToken
import androidx.media3.session.legacy.MediaSessionCompat
import com.google.common.util.concurrent.ListenableFuture
import de.mireria.musik.MainActivity
import de.mireria.musik.Musikdienst
import de.mireria.musik.Tastenempfaenger
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

object Telefon {
    val app get() = RuntimeEnvironment.getApplication()

    /** MediaStore, MP3-Dekoder und die Server auf den Ordner einrichten. */
    fun einrichten(ordner: File) {
        MedienSpeicher.ordner = ordner
        Robolectric.setupContentProvider(MedienSpeicher::class.java, "media")
        Mp3Dekodierung.einrichten()
        Netz.starte()
        // Bilder nur, wenn die Zeit vorrückt: sonst endet kein Leerlauf, solange etwas animiert.
        ShadowChoreographer.setPaused(true)
    }

    /** Der Beispielordner, der den Tests beiliegt. */
    val PROBEN = File("src/test/resources/musik")

    /** Die getaggten Titel eines Mixes für den Automix. */
    val MIX = File("src/test/resources/mix")

    /** Die übliche Lage eines Tests: ein Ordner (sonst der Beispielordner), Leserecht erteilt, Musikdienst bereit. */
    fun mitLeserecht(ordner: File = PROBEN): ServiceController<Musikdienst> {
        einrichten(ordner)
        erlaubeLesen()
        return dienst()
    }

    /** Meldet [fertig], wenn der Paketinstaller des Telefons eine Installation beendet (mit Erfolg oder ohne). */
    fun beimInstallieren(fertig: (Boolean) -> Unit) {
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) = fertig(success)
        })
    }

    /** Wie „Zulassen“ im Berechtigungsdialog. */
    fun erlaubeLesen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Musikdienst anlegen und für bindService bereitstellen. */
    fun dienst(): ServiceController<Musikdienst> {
        val absicht = Intent(MediaLibraryService.SERVICE_INTERFACE).setClassName(app, Musikdienst::class.java.name)
        val dienst = Robolectric.buildService(Musikdienst::class.java, absicht).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, Musikdienst::class.java), dienst.get().onBind(absicht),
        )
        return dienst
    }

    /** Ein weiterer MediaController am Musikdienst, wie ihn ein anderes Gerät oder die Prüfung hätte. */
    fun steuerung(): MediaController =
        MediaController.Builder(app, SessionToken(app, ComponentName(app, Musikdienst::class.java)))
            .buildAsync().also { warte(200) }.get()

    fun starte(absicht: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, absicht).setup()

    /**
     * Zeit vergehen lassen: die Hauptschleife in kleinen Schritten, die Hintergrundfäden echt.
     */
    fun warte(ms: Long) {
        var rest = ms
        while (rest > 0) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(2)
            rest -= 20
        }
    }

    /** Wartet, bis [bedingung] gilt (höchstens [ms] Millisekunden der Uhr des Telefons). */
    fun warteAuf(ms: Long = 20_000, bedingung: () -> Boolean): Boolean {
        var rest = ms
        while (!bedingung()) {
            if (rest <= 0) return false
            warte(100)
            rest -= 100
        }
        return true
    }

    /** Alle Semantik-Knoten der Compose-Oberfläche. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun knoten(a: Activity): List<SemanticsNode> {
        val wurzeln = mutableListOf<RootForTest>()
        fun suche(v: View) {
            if (v is RootForTest) wurzeln += v
            if (v is ViewGroup) for (i in 0 until v.childCount) suche(v.getChildAt(i))
        }
        // Aufklappmenüs (Compose-Popups) liegen in eigenen Fenstern über allem.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val fenster = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fenster.filter { it.javaClass.name.endsWith("PopupLayout") }.reversed().forEach(::suche)
        // Offene Dialoge danach: sie liegen über der Activity.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().forEach { suche(it.window!!.decorView) }
        suche(a.window.decorView)
        // Je Fenster von oben nach unten und von links nach rechts, wie man liest.
        return wurzeln.flatMap { w ->
            // Was sich geändert hat, erst ausmessen: die Semantik entsteht beim Layout.
            w.measureAndLayoutForTest()
            val alle = mutableListOf<SemanticsNode>()
            fun sammle(n: SemanticsNode) {
                alle += n
                n.children.forEach(::sammle)
            }
            sammle(w.semanticsOwner.unmergedRootSemanticsNode)
            alle.sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left }))
        }
    }

    private fun SemanticsNode.texte(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Die Texte auf dem Bildschirm, von oben nach unten. */
    fun texte(a: Activity): List<String> = knoten(a).flatMap { it.texte() }.filter { it.isNotBlank() }

    /** Tippt auf den ersten (oder [welcher]-ten) tippbaren Knoten, der [text] zeigt (oder auf seinen tippbaren Vorfahren). */
    fun tippe(a: Activity, text: String, welcher: Int = 1) {
        fun klick(n: SemanticsNode): SemanticsNode? {
            var k: SemanticsNode? = n
            while (k != null && k.config.getOrNull(SemanticsActions.OnClick) == null) k = k.parent
            return k
        }
        val alle = knoten(a)
        val ziel = alle.filter { k -> k.texte().any { it == text } }.mapNotNull(::klick).getOrNull(welcher - 1)
            ?: alle.filter { k -> k.texte().any { text in it } }.mapNotNull(::klick).getOrNull(welcher - 1)
            ?: error("„$text“ ist nicht zu sehen oder nicht tippbar")
        // Wie auf dem Telefon: ein gesperrtes Bedienelement nimmt keinen Tipp an.
        if (SemanticsProperties.Disabled in ziel.config) return println("   „$text“ ist gesperrt")
        ziel.config[SemanticsActions.OnClick].action?.invoke()
        warte(100)
    }

    private fun SemanticsNode.alleTexte(): List<String> = texte() + children.flatMap { it.alleTexte() }

    /** Schreibt [text] in das Eingabefeld mit der Beschriftung [feld] (ohne sie: in das erste). */
    fun schreibe(a: Activity, text: String, feld: String? = null) {
        val ziel = knoten(a).firstOrNull {
            it.config.getOrNull(SemanticsActions.SetText) != null && (feld == null || it.children.any { k -> feld in k.alleTexte() })
        } ?: error("kein Eingabefeld ${feld?.let { "„$it“ " }.orEmpty()}zu sehen")
        ziel.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        warte(100)
    }

    /** Eine Medientaste, gedrückt und losgelassen, wie ein Kabel-Kopfhörer sie über Android schickt. */
    private fun tastenAbsichten(code: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).map {
        Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(it, code)).putExtra(Intent.EXTRA_PACKAGE_NAME, "android")
    }

    /**
     * Während der Dienst läuft, stellt Android die Taste seiner Sitzung zu: über die Sitzung des
     * Systems an deren Rückruf, wie es der Dienst des Systems tut.
     */
    fun taste(dienst: Musikdienst, code: Int) {
        val impl = MediaSession::class.java.getDeclaredMethod("getImpl").apply { isAccessible = true }.invoke(dienst.sessions.first())
        val stub = Class.forName("androidx.media3.session.MediaSessionImpl").getDeclaredField("sessionLegacyStub")
            .apply { isAccessible = true }.get(impl)
        val kompat = Class.forName("androidx.media3.session.MediaSessionLegacyStub").getMethod("getSessionCompat")
            .apply { isAccessible = true }.invoke(stub) as MediaSessionCompat
        val zustellen = android.media.session.MediaSession::class.java
            .getDeclaredMethod("dispatchMediaButton", RemoteUserInfo::class.java, Intent::class.java).apply { isAccessible = true }
        val wer = RemoteUserInfo("android", Process.myPid(), Process.SYSTEM_UID)
        tastenAbsichten(code).forEach { zustellen.invoke(kompat.mediaSession, wer, it) }
        warte(100)
    }

    /**
     * Läuft der Dienst nicht, geht die Taste an den Tastenempfaenger; erlaubt er den Start, startet
     * Android den Dienst mit dieser Absicht (sonst null).
     */
    fun tasteOhneDienst(code: Int): ServiceController<Musikdienst>? {
        shadowOf(app).clearStartedServices()
        tastenAbsichten(code).forEach { Tastenempfaenger().onReceive(app, it) }
        val start = shadowOf(app).nextStartedService ?: return null
        return dienst().also { it.withIntent(start).startCommand(0, 1) }
    }

    private fun <T> ListenableFuture<T>.fertig(): T = also { warteAuf { isDone } }.get()

    /** Ein Medienbrowser wie der eines Autos, am Musikdienst; nach [arbeit] getrennt. */
    private fun <T> auto(arbeit: (MediaBrowser) -> T): T {
        val b = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, Musikdienst::class.java))).buildAsync().fertig()
        return try { arbeit(b) } finally { b.release() }
    }

    private fun MediaItem.zeile() = mediaMetadata.title.toString() + if (mediaMetadata.isBrowsable == true) "/" else ""

    /**
     * Der Browser eines Autos geht die Titel in [pfad] (durch „/“ getrennt, leer: die Wurzel) hinab
     * und zeigt die Kinder; endet der Pfad bei einem spielbaren Eintrag, spielt er ihn.
     */
    fun auto(pfad: String): List<String> = auto { b ->
        fun kinder(id: String) = b.getChildren(id, 0, 500, null).fertig().value.orEmpty()
        var knoten = b.getLibraryRoot(null).fertig().value ?: return@auto listOf("keine Wurzel")
        for (titel in pfad.split('/').filter(String::isNotEmpty)) {
            knoten = kinder(knoten.mediaId).firstOrNull { it.mediaMetadata.title.toString() == titel }
                ?: return@auto listOf("„$titel“ gibt es unter „${knoten.mediaMetadata.title}“ nicht")
        }
        if (knoten.mediaMetadata.isBrowsable == true) return@auto kinder(knoten.mediaId).map { it.zeile() }
        b.setMediaItem(knoten)
        b.prepare()
        b.play()
        warteAuf(5_000) { b.isPlaying }
        listOf(if (b.isPlaying) "spielt: ${b.mediaMetadata.title}" else "spielt nicht")
    }

    /** Die Suche des Autos: die Treffer für [text]. */
    fun autosuche(text: String): List<String> = auto { b ->
        b.search(text, null).fertig()
        b.getSearchResult(text, 0, 500, null).fertig().value.orEmpty().map { it.zeile() }
    }

    fun zurueck(a: ComponentActivity) {
        a.onBackPressedDispatcher.onBackPressed()
        warte(100)
    }

    /** Bildschirmfoto der Activity als PNG. */
    fun bild(a: Activity, datei: File) {
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val leinwand = Canvas(b)
        v.draw(leinwand)
        // Offene Dialoge liegen mittig darüber.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d ->
            val dv = d.window!!.decorView
            leinwand.save()
            leinwand.translate((v.width - dv.width) / 2f, (v.height - dv.height) / 2f)
            dv.draw(leinwand)
            leinwand.restore()
        }
        datei.parentFile?.mkdirs()
        datei.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
