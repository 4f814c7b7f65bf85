/*
 * Serves a space backend from repositories and a content manager, acting for the user held by the
 * authorizer. Creating a space verifies the root directory, checks whether unversioned spaces are
 * allowed, then stores the space row and its root directory. Loading metadata reads one commit
 * range per call, caps the page by item count and by measured byte size, and returns the last
 * included hash as a continuation token. Putting metadata checks the expected root hash, builds a
 * batch update with authorization callbacks, enforces the storage limit, and writes the batch
 * through SpaceDataPersistence.
 */
package quarivia.core.space.persistence

import quarivia.core.logging.PicologLogger
import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.CloneSpaceResponse
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.DeleteSpaceRequest
import quarivia.core.space.backend.api.DeleteSpaceResponse
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.ListSpacesResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.authorizer.Authorizer
import quarivia.core.space.backend.metadata.MetadataUpdater
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.user.UsageLimits
import quarivia.core.user.UsagePlan
import quarivia.core.util.retryOn
import quarivia.core.util.error.PermissionDeniedException

/**
 * maxResponseBytes defaults to 5 * 1024 * 1024 bytes; the default usageLimits come from the
 * unlimited plan, so the storage and unversioned checks only restrict when other limits are passed
 * in.
 */
class PersistingSpaceBackend(
        private val authorizer: Authorizer,
        private val contentManager: ContentManager,
        private val metadataRepository: MetadataRepository,
        private val spaceCloning: SpaceCloning,
        private val spaceRepository: SpaceRepository,
        private val maxResponseBytes: Int = 5_242_880,
        private val usageLimits: UsageLimits = UsagePlan.UNLIMITED.limits
) : SpaceBackend {

    private val log = PicologLogger.create("quarivia.core.space.persistence.PersistingSpaceBackend")

    /**
     * Built from the same repositories and content manager the backend reads, so batch writes land
     * in the stores later loads read from.
     */
    private val spaceDataPersistence = SpaceDataPersistence(
            contentManager,
            metadataRepository,
            spaceRepository)

    data class MetadataList(
            val directories: List<DirectoryMetadata>,
            val files: List<FileMetadata>)

    override suspend fun cloneSpace(request: CloneSpaceRequest): CloneSpaceResponse {
        return spaceCloning.cloneSpace(request)
    }

    override suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse {
        log.info("Creating space with config ${request.root.spaceConfig} for user ${authorizer.userId}")
        // Verified with no parent, as a root; spaceConfig is then dereferenced with !!, which
        // throws if it is null.
        MetadataVerifier.verifyRootDirectoryChain(request.root, null)

        val spaceConfig = request.root.spaceConfig!!
        // Versioned spaces are always allowed here; unversioned ones need the plan flag.
        if (!spaceConfig.versioned && !usageLimits.supportCreateUnversionedSpace) {
            throw PermissionDeniedException("Creation of unversioned space is not allowed")
        }

        // The space row is inserted first because the root directory insert needs the generated
        // space.id.
        val space = spaceRepository.insertSpace(authorizer.userId, request.root, spaceConfig.name, 0, 1, 0L)
        metadataRepository.insertDirectory(space.id, request.root)

        log.info("Created new space ${space.id} for user ${authorizer.userId}")
        return CreateSpaceResponse(space)
    }

    override suspend fun listSpaces(request: ListSpacesRequest): ListSpacesResponse {
        val userId = authorizer.userId
        log.debug("Listing spaces for user $userId")
        val spaces = spaceRepository.findSpacesByUserId(userId)
        return ListSpacesResponse(spaces)
    }

    override suspend fun deleteSpace(request: DeleteSpaceRequest): DeleteSpaceResponse {
        log.info("Deleting space ${request.spaceId}")
        // Removes the metadata, then the space row, then the stored content of the space.
        metadataRepository.deleteAllOfSpace(request.spaceId)
        spaceRepository.deleteSpace(request.spaceId)
        contentManager.deleteAllContent(request.spaceId)
        return DeleteSpaceResponse()
    }

    override suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse {
        val (space, rootDirectory) = loadSpaceAndRoot(request.spaceId)

        // Without an explicit upper bound, load up to the commit after the loaded root directory's commit
        val toCommitId = request.toCommitId ?: rootDirectory.commitId + 1

        // Calculate number of elements based on maxResponseBytes.
        // Assume worst case scenario with approximately largest JSON
        val avgDirectoryBytes = 1300
        val avgFileBytes = 500
        // coerceAtLeast picks the larger of the two sizes, so the count assumes every item is a
        // directory: 5_242_880 / 1300 = 4032 items with the default budget.
        val limit = maxResponseBytes / avgDirectoryBytes.coerceAtLeast(avgFileBytes)

        log.info("Loading metadata" +
                " fromCommitId: ${request.fromCommitId}" +
                ", toCommitId: $toCommitId" +
                ", continuationToken: ${request.continuationToken}" +
                ", limit: $limit" +
                " (space: ${request.spaceId})")

        // Items come back as hash and item pairs in repository order, at most limit of them,
        // resuming after the continuation token when one is given.
        val allItems = metadataRepository.findByCommitIdCombined(
                space.id, request.fromCommitId, toCommitId, request.continuationToken, limit)

        val directories = mutableListOf<DirectoryMetadata>()
        val files = mutableListOf<FileMetadata>()
        var totalBytes = 0
        var lastHash: String? = null

        // Stops at the first item that would push the total past maxResponseBytes instead of
        // skipping it, so the page remains a prefix of the repository order and the next page can
        // resume after lastHash.
        for ((hash, item) in allItems) {
            val itemSize = getItemSize(item)
            if (totalBytes + itemSize > maxResponseBytes) {
                break
            }
            totalBytes += itemSize
            lastHash = hash

            when (item) {
                is DirectoryMetadata -> directories.add(item)
                is FileMetadata -> files.add(item)
            }
        }

        // A token is returned when the page reached the count limit or when the byte budget cut it
        // short; fewer items than the limit, all included, means the range is exhausted and the
        // token is null.
        val continuationToken = if (directories.size + files.size == limit || directories.size + files.size < allItems.size) {
            lastHash
        } else {
            null
        }

        val response = LoadMetadataResponse(space, directories, files, continuationToken)
        log.debug("Responding with ${response.directories.size} directories, ${response.files.size} files, " +
                "continuationToken $continuationToken, totalBytes=$totalBytes")
        return response
    }

    /**
     * The space and its root directory are read in two steps; the whole block runs under retryOn
     * for MissingMetadataException, so both reads are repeated together. The space's commitId is
     * replaced with the loaded root directory's commitId.
     */
    private suspend fun loadSpaceAndRoot(spaceId: Int): Pair<Space, DirectoryMetadata> {
        return retryOn(MissingMetadataException::class) {
            val space = spaceRepository.loadSpace(spaceId)
            val rootDirectory = metadataRepository.loadDirectory(space.id, space.rootDirectoryHash)
            // Update space to get updated root directory commit ID
            Pair(space.copy(commitId = rootDirectory.commitId), rootDirectory)
        }
    }

    override suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse {
        log.info("Putting data (spaceId=${request.spaceId}, rootDirectoryHash=${request.expectedRootDirectoryHash})")
        // The space is loaded once; every later check and the final write use this snapshot.
        val space = spaceRepository.loadSpace(request.spaceId)

        // Reject the update if the root directory has changed in the meantime
        if (space.rootDirectoryHash != request.expectedRootDirectoryHash) {
            // The current root hash is returned with the error so the caller can reload and retry
            // against it.
            throw ConcurrentSpaceModificationException("OUTDATED_ROOT", space.rootDirectoryHash)
        }

        // The updater reads existing metadata through a provider scoped to this space; the two
        // lambdas let the authorizer check each directory added to or removed from its parent.
        val metadataUpdater = MetadataUpdater(metadataRepository.createSpaceMetadataProvider(space.id))
        val batchUpdate = try {
            metadataUpdater.createMetadataBatchUpdate(
                    request.expectedRootDirectoryHash,
                    request.directories,
                    request.files,
                    { addedDir, parentDir ->
                        authorizer.verifyDirectoryAdd(space, addedDir, parentDir)
                    },
                    { removedDir, parentDir ->
                        authorizer.verifyDirectoryRemove(space, removedDir, parentDir)
                    })
        } catch (e: MissingMetadataException) {
            // Check if it happened in versioned space
            // Exception is critical in that case, since metadata with specific commit ID
            // must always exist in versioned space
            if (request.directories.first().spaceConfig!!.versioned) {
                // In a versioned space the missing metadata is rethrown unchanged instead of being
                // turned into a concurrency error.
                log.error("Critical error, metadata missing in versioned space", e)
                throw e
            }

            // Probably because of concurrent update competing for same data
            log.debug("Metadata not found (probably due to concurrent update in unversioned space): $e")
            // For unversioned spaces, missing metadata is reported like a stale root, so the
            // client can retry.
            throw ConcurrentSpaceModificationException("CONCURRENT_MODIFICATION")
        }

        // Check that total storage does not exceed storage limit
        val requiredStorage = StorageUsageCalculator().getUsedStorage(
            space.filesTotal + batchUpdate.filesDelta,
            space.directoriesTotal + batchUpdate.directoriesDelta,
            space.contentSizeTotal + batchUpdate.contentSizeDelta)
        // Usage is computed from the space totals plus the batch deltas, and the check runs before
        // anything is written, so a rejected batch leaves storage unchanged.
        if (requiredStorage > usageLimits.totalStorageSize) {
            throw PermissionDeniedException("Allowed storage space exceeded (required $requiredStorage bytes)")
        }

        // The response carries the space returned by the write together with the deltas the batch
        // applied.
        val updatedSpace = spaceDataPersistence.applyBatchUpdate(space, batchUpdate)
        return PutMetadataResponse(
                updatedSpace,
                batchUpdate.filesDelta,
                batchUpdate.directoriesDelta,
                batchUpdate.contentSizeDelta)
    }

    /**
     * Forwards to the SpaceBackend default implementation of this overload.
     */
    override suspend fun createSpace(root: DirectoryMetadata): Space {
        return super.createSpace(root)
    }

    /**
     * Counts the UTF-8 byte length of the item's JSON plus 10 bytes of overhead, so a file whose
     * JSON is 490 bytes counts as 500; any other type counts only the overhead.
     */
    private fun getItemSize(item: Any): Int {
        val overheadBytes = 10
        return overheadBytes + when (item) {
            is DirectoryMetadata -> item.toJson().encodeToByteArray().size
            is FileMetadata -> item.toJson().encodeToByteArray().size
            else -> 0
        }
    }
}
