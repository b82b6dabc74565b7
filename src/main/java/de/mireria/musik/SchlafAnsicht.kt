/*
 * Compose helpers tie the player screen to the media session's sleep timer and automix state. The
 * two remember functions poll the controller's session extras every half second and expose them as
 * state. rememberSchlafText turns a plan into a label and keeps counting down locally.
 * stelleSchlaf sends a minute count as a custom command, and SchlafDialog hands onWahl the
 * minutes, -1 or 0.
 */
package de.mireria.musik

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

/** Schlaftimer-Zustand, vom Dienst gemeldet (0,5-s-Tick). */
@Composable
fun rememberSchlaf(c: MediaController): SchlafPlan {
    // The plan is read once synchronously so the first frame already shows it. The loop is keyed
    // on c, so a new controller restarts polling, and leaving composition cancels it.
    val plan = remember { mutableStateOf(Einschlafen.planAus(c.sessionExtras)) }
    LaunchedEffect(c) {
        while (true) {
            plan.value = Einschlafen.planAus(c.sessionExtras)
            delay(500)
        }
    }
    return plan.value
}

/** Automix-Zustand, vom Dienst gemeldet (0,5-s-Tick). */
@Composable
fun rememberAutomix(c: MediaController): Boolean {
    // A missing key reads as false, so automix shows as off until the service reports it.
    val an = remember { mutableStateOf(c.sessionExtras.getBoolean("automix_an", false)) }
    LaunchedEffect(c) {
        while (true) {
            an.value = c.sessionExtras.getBoolean("automix_an", false)
            delay(500)
        }
    }
    return an.value
}

/**
 * Anzeigetext für den Timer – null bei „Aus", „Zz ENDE" bis zum Titelende, sonst die
 * Restzeit, die auch ohne Meldung des Dienstes abläuft.
 */
@Composable
fun rememberSchlafText(plan: SchlafPlan): String? {
    val jetzt = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Der Takt läuft nur, solange ein Ablauf geplant ist.
    LaunchedEffect(plan) {
        // The effect restarts whenever plan changes. For Aus or TitelEnde this loop exits at once;
        // for Bis it runs until the next plan cancels it.
        while (plan is SchlafPlan.Bis) {
            jetzt.longValue = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    // The label is recomputed from each tick of jetzt. If endeMs is 90000 ms past jetzt,
    // zeitAnzeige gets 90000. Once the end has passed, coerceAtLeast(0) keeps the shown time at
    // zero instead of negative.
    return when (plan) {
        SchlafPlan.Aus -> null
        SchlafPlan.TitelEnde -> "Zz ENDE"
        is SchlafPlan.Bis -> "Zz " + zeitAnzeige((plan.endeMs - jetzt.longValue).coerceAtLeast(0))
    }
}

/** Auftrag an den Dienst: Timer auf [minuten] stellen, 0 löscht. */
fun stelleSchlaf(c: MediaController, minuten: Int) {
    // The count travels under the Bundle key "minuten".
    c.sendCustomCommand(BEFEHL_SCHLAF, Bundle().apply { putInt("minuten", minuten) })
}

/**
 * Schlaftimer-Dialog: Minutenwahl, „bis zum Ende des Titels" außerhalb des Livebetriebs,
 * Aufheben bei laufendem Timer.
 */
@Composable
fun SchlafDialog(
    plan: SchlafPlan,
    live: Boolean,
    onWahl: (Int) -> Unit,
    onAbbruch: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onAbbruch,
        confirmButton = { TextButton(onClick = onAbbruch) { Text("Abbrechen") } },
        title = { Text("Schlaftimer") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "In der letzten Minute wird es langsam leiser, dann hält die Wiedergabe an.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = grau,
                    style = MaterialTheme.typography.bodySmall,
                )
                for (minute in Einschlafen.MINUTEN) {
                    Zeile("${minute} Minuten") { onWahl(minute) }
                }
                // -1 stands for the end of the current title and is not offered in live mode.
                if (!live) Zeile("Bis zum Ende des Titels") { onWahl(Einschlafen.ENDE) }
                // The 0 choice appears only while some timer is set.
                if (plan != SchlafPlan.Aus) {
                    Zeile("Timer aus", farbe = MaterialTheme.colorScheme.error) { onWahl(0) }
                }
            }
        },
    )
}

/**
 * The full-width clickable row with vertical padding gives each choice a larger touch area than
 * its text.
 */
@Composable
private fun Zeile(text: String, farbe: Color = listentext, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        color = farbe,
        style = MaterialTheme.typography.bodyLarge,
    )
}
