/*
 * Frame for one open dict or array, holding its pending key.
 */
package de.mireria.musik

class ItunesRahmen(val istDict: Boolean, val name: String) { var key: String? = null }
