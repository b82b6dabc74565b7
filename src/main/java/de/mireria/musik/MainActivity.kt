/*
 * Hosts the Compose music screen and links it to storage permissions, shared inputs and a media
 * controller for Musikdienst. Incoming intents pass through nimmAn, which filters them and hands
 * them to merke to add to the observable eingaenge list. The screen receives a copy of that list
 * and removes finished entries through onEingangErledigt. Pending entries survive recreation via
 * onSaveInstanceState and eingaengeAus. Once read access is granted, whether in the dialog or
 * later in settings, the library is refreshed and verbinde builds the controller, which onDestroy
 * releases.
 */
package de.mireria.musik

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.core.os.BundleCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors
import java.io.File

/**
 * Hauptbildschirm der App: Compose-Oberfläche mit Edge-to-Edge, dazu Berechtigungen,
 * geteilte Eingänge und die Verbindung zum Musikdienst.
 */

class MainActivity : ComponentActivity() {
    /**
     * Compose state that stays null until the asynchronous controller build succeeds; setting it
     * recomposes the screen with working playback controls.
     */
    private var steuerung by mutableStateOf<MediaController?>(null)
    private var darfLesen by mutableStateOf(false)
    /**
     * True only after a denial when the rationale check returns false, meaning the dialog will not
     * be shown again, so the permission button opens the app's settings page instead.
     */
    private var nurUeberEinstellungen by mutableStateOf(false)
    private val bibliothek by lazy { Bibliothek.von(this) }

    // Teilen/„Öffnen mit“: eingehende Dateien und Textlisten. Sie werden im Bundle gesichert
    // und überstehen so eine Neuerstellung (z. B. Drehung).
    private val eingaenge = mutableStateListOf<Eingang>()

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started.
     */
    private val frageLesen = registerForActivityResult(ActivityResultContracts.RequestPermission()) { erlaubt ->
        darfLesen = erlaubt
        nurUeberEinstellungen = !erlaubt && !shouldShowRequestPermissionRationale(leserecht())
        if (erlaubt) {
            bibliothek.aktualisiere()
            verbinde()
        }
    }

    // Das Ergebnis wird nicht ausgewertet.
    private val frageBenachrichtigung = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Status- und Navigationsleiste durchsichtig mit hellen Symbolen.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        // Read before setContent so the first composition already reflects whether access was
        // granted.
        darfLesen = bibliothek.darfLesen()
        setContent {
            MusikTheme {
                MusikScreen(
                    steuerung = steuerung,
                    darfLesen = darfLesen,
                    bibliothek = bibliothek,
                    wiedergabelisten = Wiedergabelisten.von(this),
                    verlauf = Verlauf.von(this),
                    sortierungen = Sortierungen.von(this),
                    protokoll = Protokoll.von(this),
                    sender = Radio.von(this),
                    podcasts = Podcasts.von(this),
                    klang = Klang.von(this),
                    nurUeberEinstellungen = nurUeberEinstellungen,
                    onBerechtigungAnfordern = {
                        if (nurUeberEinstellungen) {
                            startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null),
                                ),
                            )
                        } else {
                            frageLesen.launch(leserecht())
                        }
                    },
                    eingaenge = eingaenge.toList(),
                    onEingangErledigt = { eingaenge.remove(it) },
                )
            }
        }
        // Only a fresh start reads the launching intent; after recreation the same intent would be
        // added again, so the saved entries are restored instead.
        if (savedInstanceState == null) nimmAn(intent) else eingaenge += eingaengeAus(savedInstanceState)
        if (darfLesen) verbinde()
        else if (savedInstanceState == null) frageLesen.launch(leserecht()) // nach einer Neuerstellung nicht erneut fragen
        // POST_NOTIFICATIONS exists only from API 33, and it is requested only once per fresh
        // start.
        if (Build.VERSION.SDK_INT >= 33 && savedInstanceState == null) {
            frageBenachrichtigung.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    override fun onResume() {
        super.onResume()
        // In den Systemeinstellungen erteiltes Leserecht ohne Neustart übernehmen.
        if (!darfLesen && bibliothek.darfLesen()) {
            darfLesen = true
            // Refreshes the library and connects once, just as the dialog callback does when
            // access is granted.
            bibliothek.aktualisiere()
            verbinde()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that first launched the
        // activity.
        setIntent(intent)
        nimmAn(intent)
    }

    /** Liest Teilen/„Öffnen mit" aus und meldet es zur Übernahme — unbekanntes wird still übergangen. */
    private fun nimmAn(intent: Intent?) {
        if (intent == null) return
        // Aus dem Verlauf (zuletzt verwendete Apps) erneut gestartet: nicht erneut übernehmen.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        // Any exception while reading the extras yields null, so a malformed share is ignored.
        val neu = runCatching<Eingang?> {
            when (intent.action) {
                Intent.ACTION_SEND -> {
                    val datei = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    if (datei != null) {
                        Eingang.Dateien(listOf(datei))
                    } else {
                        // Text shares are used when no stream is attached, e.g. EXTRA_TEXT
                        // "a.mp3\nb.mp3" with a blank subject becomes Text named "Geteilte Liste";
                        // blank text gives null.
                        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                            ?.takeIf { it.isNotBlank() }
                            ?.let { Eingang.Text(it, intent.getStringExtra(Intent.EXTRA_SUBJECT)?.takeIf(String::isNotBlank) ?: "Geteilte Liste") }
                    }
                }
                Intent.ACTION_SEND_MULTIPLE -> IntentCompat
                    .getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                    ?.filterNotNull()?.takeIf(List<*>::isNotEmpty)?.let(Eingang::Dateien)
                Intent.ACTION_VIEW -> intent.data?.let { Eingang.Dateien(listOf(it)) }
                else -> null
            }
        }.getOrNull()
        when (neu) {
            null -> {}
            // file-Uris bleiben nur, wenn ihr aufgelöster Pfad unter /storage/ liegt;
            // Uris mit anderem Schema bleiben unverändert.
            is Eingang.Dateien -> {
                val lokal = neu.uris.filter {
                    it.scheme != "file" || runCatching { File(it.path ?: "").canonicalPath }
                        .getOrNull()?.startsWith("/storage/") == true
                }
                // If every Uri was filtered out, nothing is recorded.
                if (lokal.isNotEmpty()) merke(Eingang.Dateien(lokal))
            }
            else -> merke(neu)
        }
    }

    /** Gleiche Eingänge nur einmal aufnehmen. */
    private fun merke(eingang: Eingang) {
        // Duplicate detection relies on Eingang's equals, so re-sharing an identical entry does
        // not add a second card.
        if (eingang !in eingaenge) eingaenge.add(eingang)
    }

    // Schlüssel der gesicherten Eingänge im Bundle.
    private companion object {
        const val EINGAENGE = "eingaenge"
        const val EINGANG_DATEIEN = "eingang_dateien"
        const val EINGANG_TEXT = "eingang_text"
        const val EINGANG_NAME = "eingang_name"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Tracks the character length of the texts saved so far; file entries are always saved and
        // do not count toward the limit.
        var textbytes = 0
        val gesichert = eingaenge.mapNotNull { eingang ->
            when (eingang) {
                is Eingang.Dateien -> Bundle().apply { putParcelableArrayList(EINGANG_DATEIEN, ArrayList(eingang.uris)) }
                is Eingang.Text -> {
                    // Keine unbegrenzte Bundle-Kopie langer Texte.
                    if (textbytes + eingang.text.length >= 100_000) return@mapNotNull null
                    textbytes += eingang.text.length
                    Bundle().apply {
                        putString(EINGANG_TEXT, eingang.text)
                        putString(EINGANG_NAME, eingang.name)
                    }
                }
            }
        }
        // Each entry is stored as its own small Bundle holding either a Uri list or a text and
        // name pair.
        outState.putParcelableArrayList(EINGAENGE, ArrayList(gesichert))
    }

    /**
     * Reverses onSaveInstanceState: a non-empty Uri list becomes Dateien, otherwise a stored text
     * becomes Text, and entries with neither are dropped.
     */
    private fun eingaengeAus(b: Bundle): List<Eingang> =
        (BundleCompat.getParcelableArrayList(b, EINGAENGE, Bundle::class.java) ?: emptyList())
            .filterNotNull().mapNotNull { k ->
                BundleCompat.getParcelableArrayList(k, EINGANG_DATEIEN, Uri::class.java)
                    ?.filterNotNull()?.takeIf(List<*>::isNotEmpty)?.let(Eingang::Dateien)
                    ?: k.getString(EINGANG_TEXT)?.let { Eingang.Text(it, k.getString(EINGANG_NAME) ?: "Geteilte Liste") }
            }

    /**
     * From API 33, audio access uses READ_MEDIA_AUDIO; older versions use the broad storage
     * permission.
     */
    private fun leserecht(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    private fun verbinde() {
        // onCreate, onResume and the permission callback can all call this, and the guard keeps it
        // to one controller.
        if (steuerung != null) return
        val marke = SessionToken(this, ComponentName(this, Musikdienst::class.java))
        val kuenftig = MediaController.Builder(this, marke).buildAsync()
        // directExecutor runs the listener on whichever thread completes the future.
        kuenftig.addListener({
            // If the connection fails, steuerung stays null and a later call to verbinde tries
            // again.
            val c = runCatching { kuenftig.get() }.getOrNull() ?: return@addListener
            // Ist die Activity inzwischen zerstört, würde die Steuerung sonst nie freigegeben.
            if (isDestroyed) c.release() else steuerung = c
        }, MoreExecutors.directExecutor())
    }

    override fun onDestroy() {
        // Verbundene Steuerung freigeben.
        steuerung?.release()
        // Cleared so a late check sees no controller and the released instance is not used again.
        steuerung = null
        super.onDestroy()
    }
}
