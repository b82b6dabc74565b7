/*
 * Builds and parses the pipe-separated media ids of the radio tree; sender and gruppe create ids,
 * and the parsing functions accept only those exact shapes.
 */
package de.mireria.musik

/**
 * Kennungen (MediaIds) des Radiobaums.
 */
object RadioKennung {
    const val WURZEL = "dab"
    const val FAVORITEN = "favoriten"
    const val SUCHE = "Suche"
    private const val GRUPPE = "dabgruppe"
    private const val SENDER = "sender"

    /** Präfix der Sender-Id importierter Sender. */
    const val IMPORT = "imp:"

    fun sender(gruppe: String, id: String) = "$SENDER|$gruppe|$id"
    fun gruppe(gruppe: String) = "$GRUPPE|$gruppe"

    /** (gruppe, sender-id) oder null – alles außer genau einem Sender-Stück
     *  fällt durchs Raster. */
    fun senderAus(mediaId: String): Pair<String, String>? {
        // limit 3 keeps further pipes inside the sender id, so "sender|Pop|a|b" gives ("Pop",
        // "a|b"); an empty group passes but an empty id does not.
        val teile = mediaId.split('|', limit = 3)
        if (teile.size != 3 || teile[0] != SENDER || teile[2].isEmpty()) return null
        return teile[1] to teile[2]
    }

    /** Gruppenname oder null. */
    fun gruppeAus(mediaId: String): String? {
        if (!mediaId.startsWith("$GRUPPE|")) return null
        // Everything after the first pipe is the name, so "dabgruppe|" yields null.
        return mediaId.substringAfter('|').ifEmpty { null }
    }

    fun istSender(mediaId: String) = mediaId.startsWith("$SENDER|")

    /** Ist die Kennung ein importierter Sender? */
    fun istImport(mediaId: String) = senderAus(mediaId)?.second?.startsWith(IMPORT) == true
}
