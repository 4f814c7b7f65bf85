package quarivia.core.space.backend.metadata.repository

// Orders string keys by their natural order.
class StringKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(a as String?, b as String?)
}
