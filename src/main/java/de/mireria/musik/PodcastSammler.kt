/*
 * Each emitted podcast list, whatever its contents, only triggers musikdienst.meldeAlles.
 */
package de.mireria.musik

import kotlinx.coroutines.flow.FlowCollector

class PodcastSammler(
    private val musikdienst: Musikdienst
) : FlowCollector<List<Podcast>> {
    override suspend fun emit(value: List<Podcast>) = musikdienst.meldeAlles()
}
