package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow

/**
 * Collect a `Flow<ByteArray>` into a single [String].
 */
suspend fun Flow<ByteArray>.collectAsString(): String {
    var prev = ByteArray(0)
    this.collect { value ->
        prev += value
    }
    // Decode only after joining all chunks, so UTF-8 characters split across chunks decode
    // correctly.
    return prev.decodeToString()
}
