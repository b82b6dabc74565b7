@file:JvmName("AutomixKt")

package de.mireria.musik

import android.os.Bundle
import androidx.media3.session.SessionCommand

// Sitzungsbefehl für den Automix.
val BEFEHL_AUTOMIX = SessionCommand("de.beispiel.musik.AUTOMIX", Bundle.EMPTY)
