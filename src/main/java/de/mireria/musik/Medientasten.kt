/*
 * Decides whether a media key should be acted on and keeps two flags in the private preferences
 * file, both read and written through the same file. ignorieren combines stoesstAn, laeuft and the
 * stored starting flag: a key that would start playback is dropped only while nothing plays and
 * starting is disallowed or locked. nachgeschoben marks a Play that follows a pause too closely.
 * fortsetzbar reports whether any history entry could be resumed.
 */
package de.mireria.musik

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.core.content.IntentCompat
import androidx.media3.common.Player
import java.io.File

/**
 * Entscheidet, was eine Medientaste tun soll, und hält die Einstellungen dazu in den
 * SharedPreferences fest.
 */
object Medientasten {
    /** Tasten, die eine untätige Wiedergabe anstoßen würden. */
    private val ANSTOSSEN = setOf(
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_HEADSETHOOK,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
        KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
    )

    private const val ABLAGE = "wiedergabe"
    private const val STARTEN = "tasten_starten"
    private const val BEENDET = "beendet"

    /** Ob Medientasten die Wiedergabe starten dürfen — von Haus aus ja. */
    fun duerfenStarten(context: Context): Boolean =
        context.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).getBoolean(STARTEN, true)

    /**
     * apply() writes to disk in the background, but a following duerfenStarten call in the same
     * process already sees the new value.
     */
    fun setzeStarten(context: Context, an: Boolean) {
        context.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().putBoolean(STARTEN, an).apply()
    }

    /** Ob die Wiedergabe ausdrücklich beendet wurde. */
    fun istBeendet(context: Context): Boolean =
        context.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).getBoolean(BEENDET, false)

    /**
     * A missing key reads as false, so until this is first called the playback counts as not
     * ended.
     */
    fun setzeBeendet(context: Context, beendet: Boolean) {
        context.getSharedPreferences(ABLAGE, Context.MODE_PRIVATE).edit().putBoolean(BEENDET, beendet).apply()
    }

    /**
     * Ein Play, das weniger als so viele Millisekunden nach einer Pause kommt, gilt als nachgeschoben.
     */
    const val NACH_PAUSE_MS = 5_000L

    /**
     * Only KEYCODE_MEDIA_PLAY qualifies, never Play/Pause. The range is half-open: 4999 ms gives
     * true, 5000 ms gives false, and a negative gap gives false.
     */
    fun nachgeschoben(keyCode: Int, seitPauseMs: Long): Boolean =
        keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && seitPauseMs in 0..<NACH_PAUSE_MS

    /**
     * Pause and Stop are not in the set, so they can never be ignored.
     */
    fun stoesstAn(keyCode: Int): Boolean = keyCode in ANSTOSSEN

    /**
     * Example: starting disallowed, laeuft false, Play gives true (dropped). The same key with
     * laeuft true gives false, so keys always pass while playing.
     */
    fun ignorieren(
        keyCode: Int,
        laeuft: Boolean,
        duerfenStarten: Boolean,
        gesperrt: Boolean = false,
    ): Boolean = (!duerfenStarten || gesperrt) && !laeuft && stoesstAn(keyCode)

    /** Ob die Sitzung gerade spielt oder spielen will. */
    fun laeuft(playWhenReady: Boolean, zustand: Int, wartetAufNeuverbindung: Boolean): Boolean =
        playWhenReady && when (zustand) {
            // Im Leerlauf zählt nur, ob auf eine Neuverbindung gewartet wird; Pufferung gilt als läuft.
            Player.STATE_IDLE -> wartetAufNeuverbindung
            // STATE_ENDED falls to else and counts as not running even when playWhenReady is set.
            Player.STATE_BUFFERING, Player.STATE_READY -> true
            else -> false
        }

    /**
     * Ob es im Verlauf noch einen Eintrag gibt, der sich fortsetzen lässt: ein bekannter Sender, ein
     * bekannter Podcast oder eine lesbare, noch vorhandene Datei.
     */
    fun fortsetzbar(context: Context): Boolean {
        // Read once before the loop; file entries can only count when this is true.
        val darfLesen = Bibliothek.darfLesen(context)
        // any stops at the first resumable entry. An empty history gives false.
        return Verlauf.von(context).eintraege.value.any { eintrag ->
            when (Zusammenhang.art(eintrag.zusammenhang)) {
                "radio" -> Radio.von(context).sender(eintrag.pfad) != null
                "podcast" -> Podcasts.von(context)
                    .podcast(Zusammenhang.podcastVon(eintrag.zusammenhang)) != null
                else -> darfLesen && File(eintrag.pfad).exists()
            }
        }
    }

    /** Anzeigename einer Taste. */
    fun name(keyCode: Int?): String = when (keyCode) {
        // A missing key code is shown as "?".
        null -> "?"
        KeyEvent.KEYCODE_MEDIA_PLAY -> "Play"
        KeyEvent.KEYCODE_MEDIA_PAUSE -> "Pause"
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "Play/Pause"
        KeyEvent.KEYCODE_HEADSETHOOK -> "Kopfhörertaste"
        KeyEvent.KEYCODE_MEDIA_NEXT -> "Weiter"
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "Zurück"
        KeyEvent.KEYCODE_MEDIA_STOP -> "Stopp"
        // Both the fast-forward and skip-forward codes get the same label, and likewise for rewind
        // below.
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> "Vorspulen"
        KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> "Zurückspulen"
        else -> "Taste $keyCode"
    }

    /**
     * Returns null when the intent carries no key event under EXTRA_KEY_EVENT.
     */
    fun taste(intent: Intent): KeyEvent? =
        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)

    const val GEPRUEFT = "de.mireria.musik.TASTE_GEPRUEFT"

}
