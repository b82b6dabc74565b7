package de.mireria.musik

/**
 * Medienkennungen für Podcasts und ihre Folgen, als Text mit `|` als Trenner.
 */
object PodcastKennung {

    /** Kennung der Podcast-Wurzel. */
    const val WURZEL = "podcasts"

    // Die Kennungen der Medienzeilen.
    private const val PODCAST = "podcast"
    private const val FOLGE = "folge"

    fun podcast(id: String) = "$PODCAST|$id"

    fun folge(podcastId: String, folgeId: String) = "$FOLGE|$podcastId|$folgeId"

    /** Die Podcast-Id aus einer Podcast-Kennung [mediaId], sonst `null`. */
    fun podcastAus(mediaId: String): String? =
        mediaId.takeIf { it.startsWith("$PODCAST|") }?.substringAfter('|')
            ?.takeIf { it.isNotEmpty() && '|' !in it }

    /** Podcast und Folge aus einer Medienkennung, oder `null` bei einer anderen Art. */
    fun folgeAus(mediaId: String): Pair<String, String>? {
        val teile = mediaId.split('|')
        return if (teile.size == 3 && teile[0] == FOLGE && teile[1].isNotEmpty() && teile[2].isNotEmpty())
            teile[1] to teile[2] else null
    }

    /** Ob [mediaId] eine Folgen-Kennung ist. */
    fun istFolge(mediaId: String): Boolean = mediaId.startsWith("$FOLGE|")
}
