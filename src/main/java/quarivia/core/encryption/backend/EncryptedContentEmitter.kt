/*
 * Encrypts each plaintext chunk of a flow with the space key and emits the ciphertext to a
 * collector, serving as the body of a flow builder. Only the last chunk may be short, and every
 * full chunk must encrypt to exactly the backend's encrypted chunk size.
 */
package quarivia.core.encryption.backend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import quarivia.core.space.keystore.SpaceKey

internal class EncryptedContentEmitter(
    private val content: Flow<ByteArray>,
    private val backend: EncryptingSpaceContentBackend,
    private val spaceKey: SpaceKey
) : suspend (FlowCollector<ByteArray>) -> Unit {
    override suspend fun invoke(collector: FlowCollector<ByteArray>) {
        // Only the last chunk may be shorter than the default chunk size
        var receivedTruncatedChunk = false
        content.collect { chunk ->
            check(!receivedTruncatedChunk) { "The previous chunk was truncated" }
            receivedTruncatedChunk = chunk.size < backend.defaultChunkSize
            check(chunk.size <= backend.defaultChunkSize) { "Chunk has ${chunk.size} bytes (max allowed chunk size is ${backend.defaultChunkSize} bytes)" }
            val encryptedChunk = backend.aesEncryptor.encrypt(chunk, spaceKey.material)
            // A short final chunk skips this check because its ciphertext is smaller.
            if(!receivedTruncatedChunk) {
                check(encryptedChunk.size == backend.encryptedChunkSize) { "Encrypted chunk has ${encryptedChunk.size} bytes (expected ${backend.encryptedChunkSize} bytes)" }
            }
            collector.emit(encryptedChunk)
        }
    }
}
