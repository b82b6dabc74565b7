/*
 * Keeps the player state the UI shows as Compose snapshot state, so any field that changes
 * triggers recomposition of its readers. lies copies everything from a media3 Player in one pass
 * and is meant to be called again whenever the player reports events. radio and podcast are
 * derived from the media id, while stand only counts up on timeline changes, so observers can use
 * it to notice a changed list.
 */
package de.mireria.musik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player

/**
 * Der beobachtete Zustand des Spielers fuer die Oberflaeche.
 */
class Wiedergabe {
    // Ob ein Stueck gewaehlt ist — unabhaengig davon, ob es gerade laeuft.
    var hatTitel by mutableStateOf(false)

    // Die Kennung des aktuellen Eintrags; daraus folgt, ob es ein Sender oder eine Podcast-Folge ist.
    var kennung by mutableStateOf<String?>(null)
    /**
     * True when RadioKennung recognises the media id as a station; no current item gives an empty
     * id and is checked the same way.
     */
    var radio by mutableStateOf(false)

    // Ob gerade eine Podcast-Folge laeuft.
    var podcast by mutableStateOf(false)
    /**
     * sender, titel, kuenstler and album become empty strings when the metadata lacks them,
     * whereas bild stays null.
     */
    var sender by mutableStateOf("")
    var titel by mutableStateOf("")
    var kuenstler by mutableStateOf("")
    var album by mutableStateOf("")
    var bild by mutableStateOf<String?>(null)
    var laeuft by mutableStateOf(false)

    // Ob Wiedergabe gefordert ist, abgeleitet aus Abspielwunsch, Status und einem Senderfehler.
    var will by mutableStateOf(false)

    // Ob Zufall an ist.
    var zufall by mutableStateOf(false)
    /**
     * Holds one of the Player.REPEAT_MODE_* constants copied from the player.
     */
    var wiederholung by mutableIntStateOf(Player.REPEAT_MODE_OFF)

    // Wo in der Liste wir sind und wie lang sie ist.
    var stelle by mutableIntStateOf(0)
    var anzahl by mutableIntStateOf(0)
    var lautstaerke by mutableFloatStateOf(1f)
    /**
     * A counter, not a position; observers compare its value to see whether the list itself
     * changed.
     */
    var stand by mutableIntStateOf(0)

    /**
     * Liest den Spieler aus. Ohne [events] oder bei einer Aenderung der
     * Zeitleiste wird [stand] erhoeht.
     */
    fun lies(c: Player, events: Player.Events? = null) {
        val m = c.mediaMetadata
        hatTitel = c.currentMediaItem != null
        kennung = c.currentMediaItem?.mediaId
        radio = RadioKennung.istSender(kennung.orEmpty())
        podcast = PodcastKennung.istFolge(kennung.orEmpty())
        sender = m.station?.toString().orEmpty()
        titel = m.title?.toString().orEmpty()
        kuenstler = m.artist?.toString().orEmpty()
        album = m.albumTitle?.toString().orEmpty()
        bild = m.artworkUri?.toString()
        laeuft = c.isPlaying
        // A player error only counts when a station plays; for a podcast with an error the third
        // argument is false.
        will = Medientasten.laeuft(
            c.playWhenReady,
            c.playbackState,
            radio && c.playerError != null,
        )
        zufall = c.shuffleModeEnabled
        wiederholung = c.repeatMode
        stelle = c.currentMediaItemIndex
        anzahl = c.mediaItemCount
        lautstaerke = c.volume
        // A call without events, as on the first read, always counts as a change, so stand rises
        // at least once.
        if (events == null || events.contains(Player.EVENT_TIMELINE_CHANGED)) {
            stand++
        }
    }
}
