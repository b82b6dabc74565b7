/*
 * Named group of pieces whose image is its first piece's image.
 */
package de.mireria.musik

import android.net.Uri

data class Gruppe(val name: String, val unterzeile: String, val schluessel: String = name, val stuecke: List<Stueck>) {
    val bildUri: Uri? get() = stuecke.firstOrNull()?.bildUri
}
