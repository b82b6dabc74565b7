/*
 * Each emitted sender list, whatever its contents, only triggers musikdienst.meldeAlles.
 */
package de.mireria.musik

import kotlinx.coroutines.flow.FlowCollector

class SenderSammler(
    private val musikdienst: Musikdienst
) : FlowCollector<List<Sender>> {
    override suspend fun emit(value: List<Sender>) = musikdienst.meldeAlles()
}
