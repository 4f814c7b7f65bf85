// Stand-in for the Quarivia cloud API and S3, for tests and local runs; not part of the product.
package quarivia.stub

import kotlinx.datetime.Clock
import org.gaul.s3proxy.blobstore.BlobStore
import software.amazon.awssdk.services.s3.model.CopyObjectRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.CloneSpaceResponse
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.ListSpacesResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataError
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.MetadataUpdater
import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

/**
 * Spaces, their metadata and wrapped keys in memory; file content in the data bucket of [blobStore],
 * claimed from the upload bucket on [putMetadata] (as the cloud's PersistingSpaceBackend does).
 */
class StubSpaces(private val blobStore: BlobStore, private val dataBucket: String, private val uploadBucket: String) {

    private class Entry(var space: Space) {
        val directories = mutableMapOf<String, DirectoryMetadata>()
        val files = mutableMapOf<String, FileMetadata>()
        val keys = mutableMapOf<Int, String>()
    }

    private val entries = mutableMapOf<Int, Entry>()
    private val locator = ObjectLocator()

    private fun entry(userId: Int, spaceId: Int): Entry =
        entries[spaceId]?.takeIf { it.space.userId == userId } ?: throw NotFoundException("Space $spaceId not found")

    fun listSpaces(userId: Int) = ListSpacesResponse(entries.values.map { it.space }.filter { it.userId == userId })

    fun createSpace(userId: Int, request: CreateSpaceRequest): CreateSpaceResponse {
        val root = request.root
        MetadataVerifier.verifyRootDirectoryChain(root, null)
        val config = root.spaceConfig!!
        val space = Space(entries.size + 1, userId, config.encrypted, config.versioned, root.hash, root.commitId,
            name = config.name, directoriesTotal = 1)
        entries[space.id] = Entry(space).also { it.directories[root.hash] = root }
        return CreateSpaceResponse(space)
    }

    fun setKey(userId: Int, request: SetSpaceKeyRequest): SetSpaceKeyResponse {
        entry(userId, request.spaceId).keys[request.spaceKeyId] = request.bytes
        return SetSpaceKeyResponse()
    }

    fun getKey(userId: Int, request: GetSpaceKeyRequest): GetSpaceKeyResponse {
        val bytes = entry(userId, request.spaceId).keys[request.spaceKeyId]
            ?: throw NotFoundException("Key ${request.spaceKeyId} of space ${request.spaceId} not found")
        return GetSpaceKeyResponse(bytes)
    }

    // Items with fromCommitId <= commitId < toCommitId, all in one response
    fun loadMetadataByCommit(userId: Int, request: LoadMetadataByCommitRequest): LoadMetadataResponse {
        val entry = entry(userId, request.spaceId)
        val toCommitId = request.toCommitId ?: (entry.space.commitId + 1)
        val commits = request.fromCommitId until toCommitId
        return LoadMetadataResponse(entry.space,
            entry.directories.values.filter { it.commitId in commits }.sortedBy { it.hash },
            entry.files.values.filter { it.commitId in commits }.sortedBy { it.hash },
            null)
    }

    suspend fun putMetadata(userId: Int, request: PutMetadataRequest): PutMetadataResponse {
        val entry = entry(userId, request.spaceId)
        val spaceId = entry.space.id
        if (entry.space.rootDirectoryHash != request.expectedRootDirectoryHash) {
            throw ConcurrentSpaceModificationException(PutMetadataError.OUTDATED_ROOT.name, entry.space.rootDirectoryHash)
        }
        val root = request.directories.firstOrNull { it.spaceConfig != null }
            ?: throw InvalidMetadataException("SPACE_CONFIG_MISSING", "no directory carries the space config")
        val provider = object : MetadataProvider {
            override val spaceId = spaceId
            override suspend fun getDirectoryOrNull(hash: String) = entry.directories[hash]
            override suspend fun getFileOrNull(hash: String) = entry.files[hash]
        }
        val update = try {
            MetadataUpdater(provider).createMetadataBatchUpdate(request.expectedRootDirectoryHash,
                listOf(root) + request.directories.filter { it !== root }, request.files)
        } catch (e: MissingMetadataException) {
            if (entry.space.versioned) throw InvalidArgumentException(e.message)
            throw ConcurrentSpaceModificationException(PutMetadataError.CONCURRENT_MODIFICATION.name)
        }
        update.verify()

        val claimedUploads = update.putFiles.mapNotNull { claimContent(entry, it) }
        claimedUploads.distinct().forEach { blobStore.removeBlob(uploadBucket, it) }

        update.putDirectories.forEach { entry.directories[it.hash] = it }
        update.putFiles.forEach { entry.files[it.hash] = it }
        update.deleteDirectories.forEach { entry.directories.remove(it.hash) }
        update.deleteFiles.forEach {
            entry.files.remove(it.hash)
            blobStore.removeBlob(dataBucket, locator.getContentKey(spaceId, it))
        }
        entry.space = entry.space.copy(
            rootDirectoryHash = update.rootDirectory.hash,
            commitId = update.rootDirectory.commitId,
            filesTotal = entry.space.filesTotal + update.filesDelta,
            directoriesTotal = entry.space.directoriesTotal + update.directoriesDelta,
            contentSizeTotal = entry.space.contentSizeTotal + update.contentSizeDelta)
        return PutMetadataResponse(entry.space, update.filesDelta, update.directoriesDelta, update.contentSizeDelta)
    }

    // Copies the file's content into place: the fresh upload, else the content of a stored file (the one it replaces,
    // or any other) with the same key and content hash. Returns the upload key if the upload was used.
    private fun claimContent(entry: Entry, file: FileMetadata): String? {
        val spaceId = entry.space.id
        val destination = locator.getContentKey(spaceId, file)
        val uploadKey = locator.getUploadKey(spaceId, file.keyId, file.contentHash)
        if (blobStore.blobExists(uploadBucket, uploadKey)) {
            copy(uploadBucket, uploadKey, destination)
            return uploadKey
        }
        val source = entry.files.values.map { it to locator.getContentKey(spaceId, it) }
            .firstOrNull { (stored, key) ->
                stored.keyId == file.keyId && stored.contentHash == file.contentHash && blobStore.blobExists(dataBucket, key)
            }
            ?: throw NotFoundException("Unable to find content for file ${file.hash}")
        copy(dataBucket, source.second, destination)
        return null
    }

    // A new space holding the source's state before toCommitId, content and keys included
    fun cloneSpace(userId: Int, request: CloneSpaceRequest): CloneSpaceResponse {
        val source = entry(userId, request.spaceId)
        if (request.toCommitId > source.space.commitId + 1) throw InvalidArgumentException("toCommitId is invalid")
        if (!source.space.versioned) throw InvalidArgumentException("Cloning of unversioned space is not supported")

        val directories = source.directories.values.filter { it.commitId < request.toCommitId }
        val files = source.files.values.filter { it.commitId < request.toCommitId }
        val root = directories.firstOrNull { it.commitId == request.toCommitId - 1 && it.spaceConfig != null }
            ?: throw InvalidArgumentException("No root directory of commit ${request.toCommitId - 1}")

        val space = Space(entries.size + 1, userId, source.space.encrypted, source.space.versioned, root.hash,
            root.commitId, null, "Clone of space ${source.space.id} (created ${Clock.System.now()})",
            files.size, directories.size, files.sumOf { it.size })
        files.forEach { copy(dataBucket, locator.getContentKey(source.space.id, it), locator.getContentKey(space.id, it)) }
        entries[space.id] = Entry(space).also { clone ->
            directories.associateByTo(clone.directories) { it.hash }
            files.associateByTo(clone.files) { it.hash }
            clone.keys.putAll(source.keys)
        }
        return CloneSpaceResponse(space)
    }

    private fun copy(sourceBucket: String, sourceKey: String, destinationKey: String) {
        blobStore.copyBlob(CopyObjectRequest.builder()
            .sourceBucket(sourceBucket).sourceKey(sourceKey)
            .destinationBucket(dataBucket).destinationKey(destinationKey)
            .build())
    }
}
