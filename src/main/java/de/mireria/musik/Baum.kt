/*
 * Builds and parses the string IDs of a media browser tree and turns library entries into Media3
 * `MediaItem`s. Group IDs are `art|schluessel`. Track IDs are `stueck|zusammenhang|nummer` or
 * `weiter|…`, with an optional `@stelle` suffix. `stueckEintrag` gets its ID from `stueckId`, so
 * `stueckAus` can later recover the context, number and position from a requested item.
 * `darstellung` produces the content style bundle that callers can pass as `extras` to
 * `ordnerEintrag`.
 */
package de.mireria.musik

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/**
 * Mediathek-Baum für den Media-Browser: Kennungen bauen und zerlegen,
 * Ordner- und Titeleinträge bauen, Darstellungshinweise liefern.
 */
object Baum {

    // Kennungen der Baumebenen.
    const val WURZEL = "wurzel"
    const val MEHR = "mehr"
    const val ZULETZT = "zuletzt"
    const val ALBEN = "alben"
    const val INTERPRETEN = "interpreten"
    const val ORDNER = "ordner"
    const val TITEL = "titel"
    const val LISTEN = "listen"

    /** Arten, deren Kennungen [gruppeAus] als Gruppe erkennt. */
    private val GRUPPEN = setOf("album", "interpret", "ordnerweg", "liste")

    /** Trennzeichen zwischen den Teilen einer Kennung. */
    private const val TRENNER = '|'

    /** Präfix einer Stück-Kennung. */
    private const val STUECK = "stueck"

    /** Präfix einer Stück-Kennung mit Weiter-Wahl. */
    private const val WEITER = "weiter"

    // „Content styles": jede Ebene sagt, wie sie sich zeigen will.
    private const val SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
    private const val PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
    private const val BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
    private const val LIST = 1
    private const val GRID = 2

    /** Eine zerlegte Stück-Kennung: Zusammenhang, Nummer, Stelle, ob „weiter". */
    data class Verweis(
        val zusammenhang: String,
        val nummer: Long,
        val stelle: Int? = null,
        val weiter: Boolean = false,
    )

    /**
     * A null limit gives the bare root ID. For example, 25 gives `wurzel@25`, which `wurzelGrenze`
     * reads back as 25.
     */
    fun wurzelId(grenze: Int?): String = if (grenze == null) WURZEL else "$WURZEL@$grenze"

    /** Die Grenze steckt hinter dem `@`; die bloße Wurzel ergibt 0, andere Kennungen null. */
    fun wurzelGrenze(id: String): Int? = when {
        id == WURZEL -> 0
        // A non-numeric or empty suffix such as `wurzel@abc` falls back to 0, the same value as
        // the bare root.
        id.startsWith("$WURZEL@") -> id.substringAfter('@').toIntOrNull() ?: 0
        else -> null
    }

    fun gruppenId(art: String, schluessel: String) = "$art$TRENNER$schluessel"

    /**
     * Round-trips through `stueckAus` when `zusammenhang` is non-empty. The context may itself
     * contain `|`, because parsing splits at the last separator.
     */
    fun stueckId(zusammenhang: String, id: Long, stelle: Int? = null, weiter: Boolean = false): String {
        val art = if (weiter) WEITER else STUECK
        // The `@` suffix appears only when a position is given, so null positions produce IDs
        // without `@`.
        val zusatz = stelle?.let { "@$it" } ?: ""
        return "$art$TRENNER$zusammenhang$TRENNER$id$zusatz"
    }

    /** Eine Gruppenkennung in Art und Schlüssel zerlegen. */
    fun gruppeAus(id: String): Pair<String, String>? {
        val trenn = id.indexOf(TRENNER)
        // Rejects IDs that have no separator (-1) and IDs with an empty kind (0).
        if (trenn <= 0) return null
        val art = id.substring(0, trenn)
        if (art !in GRUPPEN) return null
        // Only the first `|` splits, so the key keeps any further separators. For example,
        // `liste|a|b` gives (`liste`, `a|b`).
        return art to id.substring(trenn + 1)
    }

    /** Eine Stück-Kennung in Zusammenhang, Nummer, Stelle und Weiter-Wahl zerlegen. */
    fun stueckAus(id: String): Verweis? {
        // The `weiter` prefix is checked first. Any ID without one of the two track prefixes
        // yields null.
        val weiter = id.startsWith("$WEITER$TRENNER")
        if (!weiter && !id.startsWith("$STUECK$TRENNER")) return null
        // Drops the prefix together with its first separator.
        val rest = id.substringAfter(TRENNER)
        val trenn = rest.lastIndexOf(TRENNER)
        // Fails when no second separator exists or the context before it is empty.
        if (trenn <= 0) return null
        val ende = rest.substring(trenn + 1)
        // For `stueck|album|X|42@7`, `rest` is `album|X|42@7`, the context is `album|X`, the
        // number is 42 and the position is 7. A non-numeric number makes the whole parse return
        // null.
        val nummer = ende.substringBefore('@').toLongOrNull() ?: return null
        // An unparsable position after `@` only drops the position. The track reference is still
        // returned.
        val stelle = if ('@' in ende) ende.substringAfter('@').toIntOrNull() else null
        return Verweis(rest.substring(0, trenn), nummer, stelle, weiter)
    }

    /** Einen durchblätterbaren, nicht abspielbaren Eintrag bauen. */
    fun ordnerEintrag(
        id: String,
        titel: String,
        unterzeile: String? = null,
        bild: Uri? = null,
        art: Int = MediaMetadata.MEDIA_TYPE_FOLDER_MIXED,
        extras: Bundle? = null,
    ): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(titel)
                .setSubtitle(unterzeile)
                .setArtworkUri(bild)
                .setIsBrowsable(true)
                .setIsPlayable(false)
                .setMediaType(art)
                .setExtras(extras)
                .build(),
        )
        .build()

    /** Einen Titel mit seinem Zusammenhang zum Anhören bauen. */
    fun stueckEintrag(
        zusammenhang: String,
        s: Stueck,
        stelle: Int? = null,
        weiter: Boolean = false,
        unterzeile: String? = null,
    ): MediaItem = MediaItem.Builder()
        .setMediaId(stueckId(zusammenhang, s.id, stelle, weiter))
        .setUri(s.uri)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(s.titel)
                .setSubtitle(unterzeile ?: s.kuenstlerOderUnbekannt)
                .setArtist(s.kuenstlerOderUnbekannt)
                .setAlbumTitle(s.albumOderUnbekannt)
                .setArtworkUri(s.bildUri)
                .setTrackNumber(s.spur.takeIf { it > 0 })
                .setDurationMs(s.dauerMs.takeIf { it > 0 })
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .build(),
        )
        .build()

    /** Darstellungshinweise: Ordner als Raster oder Liste, Titel als Liste. */
    fun darstellung(raster: Boolean): Bundle = Bundle().apply {
        // These keys are read by media browser clients that honour content style hints.
        putBoolean(SUPPORTED, true)
        // The value 2 asks the client to show browsable children as a grid, and 1 asks for a list.
        putInt(BROWSABLE_HINT, if (raster) GRID else LIST)
        // Playable children are always hinted as a list, whatever `raster` is.
        putInt(PLAYABLE_HINT, LIST)
    }
}
