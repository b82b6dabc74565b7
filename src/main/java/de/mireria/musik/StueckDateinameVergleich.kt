/*
 * Orders Stueck values ascending by dateiname; compareValues ranks a null name before any non-null
 * one.
 */
package de.mireria.musik

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class StueckDateinameVergleich<T> : Comparator<Stueck> {
    override fun compare(a: Stueck, b: Stueck): Int = compareValues(a.dateiname, b.dateiname)
}
