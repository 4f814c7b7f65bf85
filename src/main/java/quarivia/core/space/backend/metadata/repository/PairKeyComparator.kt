package quarivia.core.space.backend.metadata.repository

// Orders pairs by their string key.
class PairKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues((a as Pair<*, *>).first as String?, (b as Pair<*, *>).first as String?)
}
