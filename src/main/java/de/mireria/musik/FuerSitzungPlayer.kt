/*
 * Forwards every call to the wrapped ExoPlayer, except that stop first calls keineNeuverbindung on
 * the service.
 */
package de.mireria.musik

import androidx.media3.common.ForwardingPlayer
import androidx.media3.exoplayer.ExoPlayer

class FuerSitzungPlayer(
    private val musikdienst: Musikdienst,
    exoPlayer: ExoPlayer,
) : ForwardingPlayer(exoPlayer) {

    override fun stop() {
        musikdienst.keineNeuverbindung()
        super.stop()
    }
}
