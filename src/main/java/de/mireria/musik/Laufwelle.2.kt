/*
 * Wraps the Wellenleser and Huelle calls for one Laufwelle.Titel so that any thrown exception
 * becomes null or false instead of propagating. The two long-running helpers read the caller's Job
 * and pass it down as a check, so the work can stop once that Job ends.
 */
package de.mireria.musik

import android.content.Context
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

/** Gemerkte Welle lesen — null, wenn etwas schiefgeht. */
private suspend fun gemerktWelle(context: Context, titel: Laufwelle.Titel): Welle? =
    runCatching { Wellenleser.gemerkt(context, titel.stueck) }.getOrNull()

/** Hülle rechnen und fein lesen. Bricht ab, sobald der Job nicht mehr aktiv ist. */
private suspend fun berechneHuelle(
    context: Context, titel: Laufwelle.Titel, fingerprint: Long?,
): FloatArray? {
    val job = currentCoroutineContext()[Job]
    return runCatching {
        // The check is true while the Job is active, and also when there is no Job at all.
        Huelle.berechne(context, titel.stueck, fingerprint) { job?.isActive != false }
        // This runs only if berechne returned normally; a throw from either call yields null.
        Huelle.fein(context, titel.stueck, fingerprint)
    }.getOrNull()
}

/** Eine neue Welle anlegen — null, wenn etwas schiefgeht. */
private suspend fun neuWelle(context: Context, titel: Laufwelle.Titel): Welle? =
    runCatching { Wellenleser.neu(context, titel.stueck) }.getOrNull()

/** Welle ab [ab] füllen. Bricht ab, sobald der Job nicht mehr aktiv ist; true bei Erfolg. */
private suspend fun fuelleWelle(
    context: Context, titel: Laufwelle.Titel, welle: Welle, ab: Long,
): Boolean {
    val job = currentCoroutineContext()[Job]
    return runCatching {
        // Success only means no exception was thrown; the filled data stays in welle.
        Wellenleser.fuelle(context, titel.stueck, welle, ab) { job?.isActive != false }
    }.isSuccess
}
