/*
 * The app's Material theme: a dark scheme in the colours of the Winamp face, plus the two text
 * colours that the lists and dialogs share.
 */
package de.mireria.musik

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Nebentext: Unterzeilen, Hinweise, Zeiten. */
val grau = Color(0xFF9A9AB0)

/** Haupttext der Listen. */
val listentext = Color(0xFFE8E8F0)

private val farben = darkColorScheme(
    primary = Winamp.gruen,
    onPrimary = Color.Black,
    secondary = Winamp.titelleiste,
    background = Winamp.gehaeuseDunkel,
    onBackground = listentext,
    surface = Winamp.gehaeuse,
    onSurface = listentext,
    surfaceVariant = Winamp.gehaeuseHell,
    onSurfaceVariant = grau,
)

/** Das Thema der App. */
@Composable
fun MusikTheme(inhalt: @Composable () -> Unit) {
    MaterialTheme(colorScheme = farben, content = inhalt)
}
