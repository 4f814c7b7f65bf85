/*
 * Defines storage for space records on top of a generic CRUD repository, with default methods that
 * build and insert a new space from a root directory and that turn a missing lookup into an error.
 * Implementations supply deletion, lookups and updates that take the caller's current root
 * directory hash, and fieldMap maps each Space property name to a getter.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.repository.CrudRepository
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

interface SpaceRepository : CrudRepository<Space> {

    suspend fun insertSpace(
        userId: Int, rootDirectory: DirectoryMetadata, name: String?,
        filesTotal: Int, directoriesTotal: Int, contentSizeTotal: Long
    ): Space {
        // Only a directory with a spaceConfig is accepted as a root. Without one, the call fails
        // before loadNextId runs, so no id is taken.
        val spaceConfig = rootDirectory.spaceConfig ?: throw InvalidArgumentException("Not a root dir")
        // The encrypted and versioned flags come from the root's config, and
        // latestAttestedCommitId starts as null. The Space passed to insert is the same object
        // that is returned.
        return Space(
            id = loadNextId(),
            userId = userId,
            encrypted = spaceConfig.encrypted,
            versioned = spaceConfig.versioned,
            rootDirectoryHash = rootDirectory.hash,
            commitId = rootDirectory.commitId,
            latestAttestedCommitId = null,
            name = name,
            filesTotal = filesTotal,
            directoriesTotal = directoriesTotal,
            contentSizeTotal = contentSizeTotal,
        ).also { insert(it) }
    }

    suspend fun deleteSpace(spaceId: Int)

    suspend fun loadSpaceOrNull(spaceId: Int): Space?
    suspend fun loadSpace(spaceId: Int): Space = loadSpaceOrNull(spaceId) ?: throw NotFoundException("Space $spaceId not found")
    suspend fun findSpacesByUserId(userId: Int): List<Space>
    suspend fun findSpaceByUserIdAndName(userId: Int, name: String): Space

    /**
     * Unlike insertSpace, which takes totals, this takes signed deltas for the counters.
     */
    suspend fun updateSpace(
        spaceId: Int, currentRootDirectoryHash: String, newRootDirectory: DirectoryMetadata,
        filesDelta: Int, directoriesDelta: Int, contentSizeDelta: Long
    ): Space
    suspend fun updateLatestAttestedCommitId(spaceId: Int, currentRootDirectoryHash: String, latestAttestedCommitId: Int)

    /**
     * The getter builds a new map on each access.
     */
    override val fieldMap: Map<String, (Space) -> Any?>
        get() = mapOf(
            "id" to { it.id },
            "userId" to { it.userId },
            "encrypted" to { it.encrypted },
            "versioned" to { it.versioned },
            "rootDirectoryHash" to { it.rootDirectoryHash },
            "commitId" to { it.commitId },
            "latestAttestedCommitId" to { it.latestAttestedCommitId },
            "name" to { it.name },
            "filesTotal" to { it.filesTotal },
            "directoriesTotal" to { it.directoriesTotal },
            "contentSizeTotal" to { it.contentSizeTotal },
        )

}
