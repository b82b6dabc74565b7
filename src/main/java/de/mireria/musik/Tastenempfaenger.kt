/*
 * Decides whether a media button press that arrives while the app is not running may start the
 * playback service in the foreground. Conditions are checked in a fixed order and the first reason
 * found blocks the start. Every decision is logged along with the key and the sending package.
 */
package de.mireria.musik

import android.content.Context
import android.content.Intent
import androidx.media3.session.MediaButtonReceiver

/**
 * Empfängt Medientasten, während die App nicht läuft, und entscheidet, ob der
 * Dienst dafür im Vordergrund gestartet wird. Jede solche Taste wird protokolliert.
 */
class Tastenempfaenger : MediaButtonReceiver() {

    override fun shouldStartForegroundService(context: Context, intent: Intent): Boolean {
        // A null reason means the start is allowed. The check order is fixed, so an ended player
        // is reported ahead of the other reasons.
        val nicht = when {
            // Der Nutzer hat die App beendet: nichts soll sie wieder wecken.
            Medientasten.istBeendet(context) -> "Player war beendet"
            // Der Start per Medientaste ist abgeschaltet.
            !Medientasten.duerfenStarten(context) -> "Start per Kopfhörer ist aus"
            // Ohne etwas zum Fortsetzen lohnt kein Start.
            !Medientasten.fortsetzbar(context) -> "nichts zum Fortsetzen"
            else -> null
        }
        // This logs every press, whether or not it leads to a start. The sender is resolved
        // through Protokoll.wer, or shown as unknown if the intent carries no package extra.
        Protokoll.von(context).schreib(
            "Medientaste \u201e${
                Medientasten.name(Medientasten.taste(intent)?.keyCode)
            }\u201c von ${
                intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME)?.let {
                    Protokoll.wer(it, context.packageName)
                } ?: "unbekannt"
            }, App lief nicht \u2192 ${
                if (nicht == null) "setzt fort" else "nicht beachtet ($nicht)"
            }",
        )
        // Markiert den Auftrag als geprüft, wenn der Dienst gestartet wird.
        if (nicht == null) intent.putExtra(Medientasten.GEPRUEFT, true)
        // True only when no blocking reason was found; by then the check extra has already been
        // added to this same intent.
        return nicht == null
    }
}
