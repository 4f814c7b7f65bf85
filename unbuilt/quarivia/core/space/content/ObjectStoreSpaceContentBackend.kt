package quarivia.core.space.content

import com.quarivia.objectstore.ObjectStore
import kotlinx.coroutines.flow.Flow
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.model.FileMetadata

/**
 * A [SpaceContentBackend] that uses an object store to store content.
 */
class ObjectStoreSpaceContentBackend(
    /**
     * The object store used to store blobs of content.
     */
    private val blobStore: ObjectStore,
    /**
     * The object store used to store files that are being uploaded to this backend.
     */
    private val uploadStore: ObjectStore
) : SpaceContentBackend {

    private val objectLocator = ObjectLocator()

    override suspend fun downloadContentOrNull(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int
    ): Flow<ByteArray>? {
        // Downloads read blobStore by content key, never the upload key used by uploadContent.
        val key = objectLocator.getContentKey(spaceId, file)
        return blobStore.getObjectAsFlowOrNull(
            objectKey = key,
            chunkSize = chunkSize
        )
    }

    override suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    ) {
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)
        uploadStore.putObject(key, content)
        // Progress is reported once, as complete, after putObject returns; no intermediate
        // fractions are sent.
        progressCallback(1.0)
    }

    override suspend fun isContentUploaded(
        spaceId: Int,
        keyId: Int?,
        contentHash: String
    ): Boolean {
        // Looks in uploadStore under the same key uploadContent writes, not in blobStore where
        // downloads read.
        val key = objectLocator.getUploadKey(spaceId, keyId, contentHash)
        return uploadStore.doesObjectExist(key)
    }

}
