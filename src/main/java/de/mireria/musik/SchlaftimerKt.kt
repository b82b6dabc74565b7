@file:JvmName("SchlaftimerKt")

package de.mireria.musik

import android.os.Bundle
import androidx.media3.session.SessionCommand

/** Sitzungsbefehl für den Einschlaftimer. */
val BEFEHL_SCHLAF = SessionCommand("de.mireria.musik.SCHLAF", Bundle.EMPTY)
