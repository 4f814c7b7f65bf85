/*
 * Keeps file content in a blob store, with fresh uploads staged in a separate upload store, and
 * builds every key through ObjectLocator. claimContentForFile looks for content in a fixed order
 * and copies the first match to the file's content key. It tries a fresh upload first, then the
 * ancestor's stored blob, then the blob of a file deleted in the same batch. An upload must match
 * the encrypted size from computeExpectedContentBlobSize and is removed once it has been copied.
 * The delete methods remove blobs either by space prefix or by per-file key, in groups.
 */
package quarivia.core.space.persistence.content

import com.quarivia.objectstore.ObjectStore

import kotlin.math.ceil

import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

class DefaultContentManager(
    private val blobStore: ObjectStore, // Space blobs
    private val metadataRepository: MetadataRepository,
    private val uploadStore: ObjectStore // In-progress uploads
) : ContentManager {

    private val log = PicologLogger.create("quarivia.core.space.persistence.content.DefaultContentManager")
    private val objectLocator = ObjectLocator()

    override suspend fun claimContentForFile(
        space: Space,
        file: FileMetadata,
        batchUpdate: MetadataBatchUpdate
    ) {
        // Every source is copied to this key, which is the same key that isContentPersisted checks
        // and deleteContent removes.
        val destinationKey = objectLocator.getContentKey(space.id, file)
        // Freshly uploaded content:
        val uploadKey = objectLocator.getUploadKey(space.id, file.keyId, file.contentHash)

        val expectedContentObjectSize = computeExpectedContentBlobSize(file)

        // TODO what if a chunk is missing?
        when (val uploadObject = uploadStore.headObject(uploadKey)) {
            // When there is no upload, the ancestor's blob is reused only if its key id and
            // content hash both match. Otherwise, or when there is no ancestor, control falls
            // through to the deleted-files loop.
            null -> {
                // Maybe we can reuse ancestor data:
                file.ancestor?.let { ancestor ->
                    val ancestorFile = metadataRepository.loadFile(space.id, ancestor)
                    if (ancestorFile.keyId == file.keyId && ancestorFile.contentHash == file.contentHash) {
                        log.debug("Claiming existing ancestor content for file ${file.hash} (space: ${space.id})")
                        val ancestorContentKey = objectLocator.getContentKey(space.id, ancestorFile)
                        blobStore.copyObjectFrom(blobStore, ancestorContentKey, destinationKey)
                        return
                    }
                }
            }
            else -> {
                // New content
                log.debug("Claiming uploaded content for file ${file.hash} (space: ${space.id})")
                // A mismatch throws before anything is copied, so the upload stays in the upload
                // store.
                if (uploadObject.size != expectedContentObjectSize) {
                    val msg = "Expected uploaded content to be of size $expectedContentObjectSize, but is ${uploadObject.size}"
                    log.warn(msg)
                    throw InvalidArgumentException(msg)
                }

                // TODO check content hash

                blobStore.copyObjectFrom(uploadStore, uploadKey, destinationKey)
                // Runs only after the copy has returned. A copy that throws therefore leaves the
                // upload in place.
                uploadStore.deleteObject(uploadKey)
                return
            }
        }
        // TODO can this just be an "else if" above
        // Maybe content of already deleted file can be claimed:
        for (deletedFile in batchUpdate.deleteFiles) {
            if (deletedFile.keyId == file.keyId && deletedFile.contentHash == file.contentHash) {
                log.debug("Claiming existing deleted content for file ${file.hash} (space: ${space.id})")

                val deletedContentKey = objectLocator.getContentKey(space.id, deletedFile)
                blobStore.copyObjectFrom(blobStore, deletedContentKey, destinationKey)
                return
            }
        }
        // Reached when there is no upload and neither the ancestor nor any deleted file matches.
        throw NotFoundException("Unable to find content for file ${file.hash}")
    }

    override suspend fun deleteAllContent(spaceId: Int) {
        log.debug("Deleting all content of space $spaceId")
        val blobPrefix = objectLocator.getSpacePrefix(spaceId)
        blobStore.deleteRecursive(blobPrefix)

        val uploadPrefix = objectLocator.getSpacePrefix(spaceId)
        uploadStore.deleteRecursive(uploadPrefix)
    }

    override suspend fun isContentPersisted(spaceId: Int, file: FileMetadata): Boolean {
        // Only the blob store is checked, so content still waiting in the upload store counts as
        // not persisted.
        return blobStore.doesObjectExist(objectLocator.getContentKey(spaceId, file))
    }

    override suspend fun deleteContent(spaceId: Int, files: List<FileMetadata>) {
        log.debug("Deleting content of ${files.size} files (space: $spaceId)")

        // Delete in chunks of 1000 objects
        for (filesChunk in files.chunked(1000)) {
            val list = filesChunk.map { objectLocator.getContentKey(spaceId, it) }
            blobStore.deleteObjects(list)
        }
    }

    /**
     * Without a key id, the blob is the plain size. With a key id, each started chunk of
     * defaultChunkSize bytes adds encryptionOverhead bytes. A 25,000,000-byte file needs
     * ceil(2.38) = 3 chunks, giving 25,000,084 bytes. A 10485760-byte file gives 1 chunk and
     * 10485788 bytes. An empty file gives 0 chunks and 0 bytes.
     */
    private fun computeExpectedContentBlobSize(file: FileMetadata): Long {
        if (file.keyId != null) {
            val defaultChunkSize = 10485760
            val encryptionOverhead = 28

            val chunks = ceil(file.size / defaultChunkSize.toDouble()).toInt()
            return file.size + chunks * encryptionOverhead
        }
        return file.size
    }

}
