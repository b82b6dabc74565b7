/*
 * Keeps a persistent, newest-first log of connection events in the app's shared preferences and
 * exposes it as a StateFlow, next to a few one-shot readouts about device, install source, Android
 * Auto version and standby bucket. One instance comes from von; its init registers a
 * car-connection observer whose changes go through schreib, which updates the flow and then stores
 * the encoded text. kodiere and dekodiere define the stored format.
 */
package de.mireria.musik

import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.car.app.connection.CarConnection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ein kleines, beständiges Verbindungsprotokoll im Gerät, abgelegt in den
 * Einstellungen der App, damit es einen Neustart überlebt.
 */
class Protokoll private constructor(private val context: Context) {

    data class Zeile(val zeit: Long, val text: String)

    private val ablage = context.getSharedPreferences("protokoll", Context.MODE_PRIVATE)

    /**
     * Loaded once at construction; a missing key becomes the empty string, which dekodiere turns
     * into an empty list because its single blank line has no tab.
     */
    private val _zeilen = MutableStateFlow(dekodiere(ablage.getString(SCHLUESSEL, null).orEmpty()))
    val zeilen: StateFlow<List<Zeile>> = _zeilen.asStateFlow()

    /** Zuletzt beobachteter Auto-Verbindungstyp (null = noch unbekannt). */
    private val _auto = MutableStateFlow<Int?>(null)
    /**
     * Holds the raw CarConnection type constant and stays null until the first observer callback,
     * which lets the init block tell the first report from later changes.
     */
    val autoVerbindung: StateFlow<Int?> = _auto.asStateFlow()

    init {
        // Der Beobachter der Fahrzeugverbindung wird auf dem Hauptthread
        // angemeldet. Scheitert das, wird es protokolliert.
        Handler(Looper.getMainLooper()).post {
            runCatching {
                // LiveData.observeForever must be called on the main thread, hence the post; no
                // removal of this observer appears anywhere.
                CarConnection(context).type.observeForever { typ ->
                    val vorher = _auto.value
                    // Updated before the early return so autoVerbindung shows the first report
                    // even when nothing is logged.
                    _auto.value = typ
                    // Nur echte Wechsel protokollieren, nicht den Erstbefund
                    // „getrennt" beim Start.
                    if (vorher == null && typ == CarConnection.CONNECTION_TYPE_NOT_CONNECTED) return@observeForever
                    val was = when (typ) {
                        CarConnection.CONNECTION_TYPE_PROJECTION ->
                            "Telefon ist mit Android Auto verbunden"
                        CarConnection.CONNECTION_TYPE_NATIVE ->
                            "Läuft in einem Auto mit Android Automotive"
                        else -> "Android Auto getrennt"
                    }
                    schreib(was)
                }
            }.onFailure {
                schreib("Verbindung zum Auto nicht feststellbar: ${it.javaClass.simpleName}")
            }
        }
    }

    /** Hängt eine Zeile mit Zeitstempel vorn an (wird auf die letzten 150 gekürzt).
     *  Eine Nachricht, die der neuesten gleicht und binnen drei Sekunden
     *  nach ihr kommt, wird verworfen. */
    @Synchronized
    fun schreib(text: String, zeit: Long = System.currentTimeMillis()) {
        // Runs under the instance lock, so reading the list, prepending and storing cannot
        // interleave with another schreib or leere.
        val alt = _zeilen.value
        val neueste = alt.firstOrNull()
        // Only the newest entry is compared: with "X" at 10_000, another "X" at 12_500 is dropped
        // (2_500 < 3_000) while one at 13_000 is kept; an older caller-supplied zeit gives a
        // negative difference and is dropped too.
        if (neueste?.text == text && zeit - neueste.zeit < 3_000) return
        // Newlines become spaces because kodiere separates entries by newline; take keeps at most
        // GRENZE, so the 151st entry falls away.
        val neu = (listOf(Zeile(zeit, text.replace('\n', ' '))) + alt).take(GRENZE)
        _zeilen.value = neu
        ablage.edit().putString(SCHLUESSEL, kodiere(neu)).apply()
    }

    /** Leert das Protokoll (auch in der Ablage). */
    @Synchronized
    fun leere() {
        _zeilen.value = emptyList()
        // Removing the key makes the next start load an empty list through the null-to-empty path.
        ablage.edit().remove(SCHLUESSEL).apply()
    }

    // ---- Befunde ----

    /** Die installierte Fassung von Android Auto; nicht installiert → null,
     *  anderer Fehler → „?". */
    fun androidAutoVersion(): String? =
        try {
            context.packageManager.getPackageInfo(ANDROID_AUTO, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Caught before Throwable so an uninstalled package maps to null rather than "?".
            null
        } catch (e: Throwable) {
            "?"
        }

    /** Gerätename und Android-Fassung. */
    fun geraet(): String =
        "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"

    /** Woher diese Fassung stammt, samt Hinweis, ob sie eine Testfassung ist. */
    fun installiertUeber(): String {
        // Any exception from either lookup becomes null and is shown as "unbekannt".
        val quelle = runCatching {
            // getInstallSourceInfo exists from API 30; older releases use getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                context.packageManager
                    .getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
        val name = when (quelle) {
            "com.android.vending" -> "Play Store"
            "com.google.android.packageinstaller",
            "com.android.packageinstaller" -> "APK-Datei (Paketinstallation)"
            "com.android.shell" -> "adb (Rechner)"
            null -> "unbekannt"
            else -> quelle
        }
        val debug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return if (debug) "$name, Testfassung" else name
    }

    /** App-Ruhezustand (Android 9+). */
    fun ruhezustand(): String {
        // appStandbyBucket needs API 28, so earlier releases get a dash.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "–"
        val usm = context.getSystemService(UsageStatsManager::class.java) ?: return "?"
        // Bucket values not listed here are shown as "Stufe" plus the raw number.
        return when (usm.appStandbyBucket) {
            UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "aktiv"
            UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "oft genutzt"
            UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "regelmäßig genutzt"
            UsageStatsManager.STANDBY_BUCKET_RARE -> "selten genutzt"
            UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "eingeschränkt (!)"
            else -> "Stufe ${usm.appStandbyBucket}"
        }
    }

    companion object {
        /** Schlüssel in der Ablage. */
        private const val SCHLUESSEL = "zeilen"

        /** Wie viele Zeilen das Protokoll behält. */
        const val GRENZE = 150

        /** Paketname von Android Auto. */
        const val ANDROID_AUTO = "com.google.android.projection.gearhead"

        /** Übersetzt einen Paketnamen in einen lesbaren Absender; unbekannte
         *  Pakete bleiben roh. */
        fun wer(paket: String, eigenesPaket: String): String = when {
            // Matching is by exact package name only; anything unlisted is returned unchanged.
            paket == ANDROID_AUTO -> "Android Auto"
            paket == eigenesPaket -> "Diese App"
            paket == "com.android.systemui" -> "Systemoberfläche"
            paket == "com.google.android.googlequicksearchbox" -> "Google-Assistant"
            paket == "com.google.android.gms" -> "Google-Play-Dienste"
            paket == "com.google.android.apps.automotive.templates.host" -> "Android Auto (Vorlagen)"
            paket == "com.google.android.carassistant" -> "Google-Assistant im Auto"
            paket == "android.media.session.MediaController" -> "Eine unbekannte App"
            paket == "com.android.bluetooth" || paket == "com.google.android.bluetooth" ->
                "Bluetooth (Kopfhörer oder Auto)"
            paket == "android" -> "Kabel-Kopfhörer oder Gerätetaste"
            else -> paket
        }

        /** Wandelt die Zeilen in Ablagetext und zurück –
         *  „Zeitstempel TAB Text", eine Zeile je Eintrag. */
        fun kodiere(zeilen: List<Zeile>): String =
            zeilen.joinToString("\n") { "${it.zeit}\t${it.text}" }

        /**
         * Inverse of kodiere: each line is split at its first tab only, so tabs inside the text
         * survive; lines without a tab or with a non-numeric timestamp are skipped.
         */
        fun dekodiere(text: String): List<Zeile> =
            text.lineSequence()
                .mapNotNull {
                    val teile = it.split('\t', limit = 2)
                    if (teile.size < 2) null
                    else teile[0].toLongOrNull()?.let { zeit -> Zeile(zeit, teile[1]) }
                }
                .take(GRENZE)
                .toList()

        /**
         * Volatile so a thread taking the unlocked fast path sees a fully published instance.
         */
        @Volatile private var einzige: Protokoll? = null

        fun von(context: Context): Protokoll =
            einzige ?: synchronized(this) {
                // The second check inside the lock stops two threads from both creating an
                // instance; the application context is kept instead of the caller's context.
                einzige ?: Protokoll(context.applicationContext).also { einzige = it }
            }
    }
}
