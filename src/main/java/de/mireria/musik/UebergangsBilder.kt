package de.mireria.musik

import android.net.Uri

/**
 * Zwei Bilder und Namen für einen Übergang zwischen zwei Stücken, samt Dauer.
 */
class UebergangsBilder(
    val fensterId: Long,
    val bild1: Uri,
    val bild2: Uri,
    val dauerMs: Long,
    val nameA: String,
    val nameB: String,
    val stueckB: Long,
)
