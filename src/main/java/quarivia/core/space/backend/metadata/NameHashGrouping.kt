/*
 * Kotlin Grouping over names, keyed by each name itself, so for example eachCount gives how often
 * each name occurs.
 */
package quarivia.core.space.backend.metadata

import kotlin.collections.Grouping

/**
 * Groups names by the names themselves.
 */
class NameHashGrouping(
    private val groupingSource: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator() = groupingSource.iterator()

    override fun keyOf(element: String) = element
}
