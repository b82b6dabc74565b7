/*
 * Each emitted list of rows, whatever its contents, only triggers musikdienst.meldeAlles.
 */
package de.mireria.musik

import kotlinx.coroutines.flow.FlowCollector

class ListenSammler(
    private val musikdienst: Musikdienst
) : FlowCollector<List<List<Any?>>> {
    override suspend fun emit(value: List<List<Any?>>) {
        musikdienst.meldeAlles()
    }
}
