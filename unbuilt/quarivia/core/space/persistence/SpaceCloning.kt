/*
 * Clones a versioned space into a new space holding its history before a requested commit.
 * cloneSpace validates the request, reserves a new space ID and calls copyData. copyData copies
 * keys, attestations, and metadata with content into the new ID at the same time, and returns
 * totals as a CopyResult. The new space row is inserted only after all copying has returned, so a
 * failed copy never produces a space record. The task classes reach back into this class through
 * its internal fields and methods.
 */
package quarivia.core.space.persistence

import com.quarivia.objectstore.ObjectStore

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

import quarivia.core.logging.PicologLogger
import quarivia.core.notary.backend.repository.AttestationRepository
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.CloneSpaceResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.InvalidArgumentException

class SpaceCloning(
    private val attestationRepository: AttestationRepository,
    internal val blobStore: ObjectStore,
    internal val metadataRepository: MetadataRepository,
    private val spaceRepository: SpaceRepository
) {
    internal val log = PicologLogger.create("quarivia.core.space.persistence.SpaceCloningService")
    /**
     * Builds the object-store paths for both spaces, so one space's copied data lands under the
     * other space's prefix.
     */
    internal val objectLocator = ObjectLocator()


    suspend fun cloneSpace(request: CloneSpaceRequest): CloneSpaceResponse {
        log.debug("Cloning space ${request.spaceId} up to commit ID ${request.toCommitId}")

        val srcSpace = spaceRepository.loadSpace(request.spaceId)

        // The upper bound is exclusive: with a source commitId of 7, a toCommitId of up to 8 is
        // accepted, and 8 covers commit 7 itself.
        if (request.toCommitId > srcSpace.commitId + 1) {
            throw InvalidArgumentException("toCommitId is invalid")
        }

        if (!srcSpace.versioned) {
            throw InvalidArgumentException("Cloning of unversioned space is not supported")
        }

        val destSpaceId = spaceRepository.loadNextId()
        val destName = "Clone of space ${srcSpace.id} (created ${Clock.System.now()})"

        val copyMetadataResult = copyData(srcSpace.id, destSpaceId, request.toCommitId)

        val destSpace = Space(
            destSpaceId,
            srcSpace.userId,
            srcSpace.encrypted,
            srcSpace.versioned,
            copyMetadataResult.rootDir.hash,
            copyMetadataResult.rootDir.commitId,
            // the clone can't have attestations beyond its last copied commit
            srcSpace.latestAttestedCommitId?.let { min(it, copyMetadataResult.rootDir.commitId) },
            destName,
            copyMetadataResult.filesTotal,
            copyMetadataResult.directoriesTotal,
            copyMetadataResult.contentSizeTotal
        )

        // Done after copying, so a failure anywhere in copyData skips the insert.
        spaceRepository.insert(destSpace)

        log.info("Space ${request.spaceId} cloned to as new space ${destSpace.id} up to commit ID ${request.toCommitId}")

        return CloneSpaceResponse(destSpace)
    }

    // Keys and attestations are copied concurrently with the data, which runs with limited parallelism.
    internal suspend fun copyData(srcSpaceId: Int, destSpaceId: Int, toCommitId: Int): CopyResult = coroutineScope {
        launch(block = CopyKeysTask(this@SpaceCloning, srcSpaceId, destSpaceId))
        launch(block = CopySpaceAttestationsTask(this@SpaceCloning, srcSpaceId, destSpaceId, toCommitId))

        val dispatcher = Dispatchers.Default.limitedParallelism(10)
        withContext(dispatcher, CopyMetadataAndContentTask(this@SpaceCloning, srcSpaceId, toCommitId, destSpaceId))
    }

    /**
     * Copies every object under the source space's key/ prefix to the same relative path in the
     * new space.
     */
    internal suspend fun copyKeys(srcSpaceId: Int, destSpaceId: Int) {
        log.debug("Copying keys")
        blobStore.copyRecursive(
            objectLocator.getSpacePrefix(srcSpaceId) + "key/",
            objectLocator.getSpacePrefix(destSpaceId) + "key/"
        )
        log.debug("Copying keys completed")
    }

    internal suspend fun copySpaceAttestations(srcSpaceId: Int, destSpaceId: Int, toCommitId: Int) {
        log.debug("Copying space attestations")
        attestationRepository.findSpaceAttestations(srcSpaceId).forEach { sa ->
            if (sa.commitId < toCommitId) {
                val commitHash = sa.commitHash ?: ""
                attestationRepository.insertSpaceAttestation(destSpaceId, sa.attestationId, sa.commitId, commitHash)
            }
        }
        log.debug("Copying space attestations completed")
    }


    /**
     * Carries the copied root directory and the counts stored on the new Space row.
     */
    data class CopyResult(
        val rootDir: DirectoryMetadata,
        val filesTotal: Int,
        val directoriesTotal: Int,
        val contentSizeTotal: Long
    )


}
