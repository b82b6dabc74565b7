/*
 * Each emitted number, whatever its value, only calls tauscheFolgenAdressen on the service.
 */
package de.mireria.musik

import kotlinx.coroutines.flow.FlowCollector

class FolgenAdressenSammler(
    private val musikdienst: Musikdienst
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) = musikdienst.tauscheFolgenAdressen()
}
