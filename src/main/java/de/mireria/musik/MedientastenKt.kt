@file:JvmName("MedientastenKt")

package de.mireria.musik

import android.os.Bundle
import androidx.media3.session.SessionCommand

/** Sitzungsbefehl zum Beenden der Wiedergabe. */
val BEFEHL_BEENDEN = SessionCommand("de.mireria.musik.BEENDEN", Bundle.EMPTY)
