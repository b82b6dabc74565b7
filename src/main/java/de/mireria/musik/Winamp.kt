/*
 * Gathers the fixed colours and font of the Winamp look in one object so every composable draws
 * with the same palette.
 */
package de.mireria.musik

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/**
 * Die Winamp-Palette und -Schrift.
 */
object Winamp {
    /**
     * Each value is a 0xAARRGGBB long, so the leading FF makes every colour fully opaque.
     */
    val gehaeuse = Color(0xFF2C2C3B)
    val gehaeuseHell = Color(0xFF3E3E52)
    val gehaeuseDunkel = Color(0xFF1C1C26)
    val kante = Color(0xFF6A6A82)
    val schatten = Color(0xFF0C0C12)
    val lcd = Color(0xFF000000)
    val gruen = Color(0xFF1EF01E)
    val gruenDunkel = Color(0xFF0E3A0E)
    val gruenMatt = Color(0xFF54A054)
    val knopf = Color(0xFFB9B9CA)
    val knopfDunkel = Color(0xFF7E7E92)
    val titelleiste = Color(0xFFC9B458)
    val playlist = Color(0xFF000000)
    /**
     * Reuses gruen, so changing that colour also changes the playlist text.
     */
    val playlistText = gruen
    val playlistAktiv = Color(0xFFFFFFFF)

    // Farbverlauf fuer die Spektrumanzeige
    val spektrum =
        listOf(Color(0xFF18B818), Color(0xFF30D830), Color(0xFFB8E018), Color(0xFFF0C010), Color(0xFFF07010), Color(0xFFE81818), )

    /**
     * A monospace family keeps every character the same width, as on an LCD.
     */
    val lcdschrift = FontFamily.Monospace
}
