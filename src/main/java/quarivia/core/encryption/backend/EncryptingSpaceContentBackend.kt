/*
 * Wraps another SpaceContentBackend so that content of files with a key id is encrypted per chunk
 * on upload and decrypted per chunk on download, while keyless content passes straight through.
 * Keys are loaded from the space key store by space id and key id. For encrypted files, downloads
 * ask the delegate for blocks of the plain chunk size plus the fixed overhead, so each block
 * decrypts back into exactly one plain chunk.
 */
package quarivia.core.encryption.backend

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.logging.PicologLogger
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.space.model.FileMetadata

class EncryptingSpaceContentBackend(
    internal val aesEncryptor: AesEncryptor,
    private val delegate: SpaceContentBackend,
    private val spaceKeyStore: SpaceKeyStore
) : SpaceContentBackend {
    private val log = PicologLogger.create("quarivia.core.encryption.backend.EncryptingSpaceContentBackend")

    // Bytes the encryptor adds to every chunk
    private val encryptionOverhead = 28
    /**
     * A full plain chunk of defaultChunkSize bytes is stored as this many bytes, and downloads of
     * encrypted files ask the delegate for blocks of this size.
     */
    internal val encryptedChunkSize = defaultChunkSize + encryptionOverhead

    override suspend fun downloadContentOrNull(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int
    ): Flow<ByteArray>? {
        // Any other size throws, because the encrypted block size is derived from defaultChunkSize
        // alone.
        check(chunkSize == defaultChunkSize) {
            "chunkSize $chunkSize"
        }

        val encryptedFlow = delegate.downloadContentOrNull(spaceId, file, if (file.keyId == null) chunkSize else encryptedChunkSize)
        val keyId = file.keyId
        if (encryptedFlow == null || keyId == null) {
            return encryptedFlow
        } else {
            // The key is loaded as soon as this method is called, not later when the returned flow
            // is collected.
            val key = spaceKeyStore.loadKey(spaceId, keyId)
            return flow {
                // Only the last chunk may be shorter than the full encrypted chunk size
                var flowHasEnded = false
                encryptedFlow.collect { encryptedBlock ->
                    check(!flowHasEnded) { "The previous chunk was truncated" }
                    // A short block marks the end of the content, so if blocks arrive as full,
                    // short, full, the third one fails the check above.
                    flowHasEnded = encryptedBlock.size < encryptedChunkSize
                    check(encryptedBlock.size <= encryptedChunkSize) {
                        "Chunk has ${encryptedBlock.size} bytes (max allowed chunk size is $encryptedChunkSize bytes)"
                    }
                    val chunk = aesEncryptor.decrypt(encryptedBlock, key.material)
                    check(flowHasEnded || chunk.size == defaultChunkSize) {
                        "Decrypted chunk has ${chunk.size} bytes (expected $defaultChunkSize bytes)"
                    }
                    emit(chunk)
                }
            }
        }
    }

    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    ) {
        if (keyId == null) {
            delegate.uploadContent(spaceId, keyId, contentHash, content, progressCallback)
        } else {
            val key = spaceKeyStore.loadKey(spaceId, keyId)
            // Chunks are encrypted only as the delegate collects this flow.
            val newContentFlow = flow(EncryptedContentEmitter(content, this, key))
            delegate.uploadContent(spaceId, keyId, contentHash, newContentFlow, progressCallback)
        }
    }

    override suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean {
        return delegate.isContentUploaded(spaceId, keyId, contentHash)
    }
}
