/*
 * Finds the root directory recorded for a commit by walking from the space's current root back
 * through each root's ancestor hash.
 */
package quarivia.core.space.backend.metadata

import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.model.DirectoryMetadata

class MetadataTraversal(
    private val metadataRepository: MetadataRepository,
    private val spaceRepository: SpaceRepository
) {
    suspend fun findCommitRootDir(
        spaceId: Int,
        commitId: Int
    ): FoundCommit? {
        val space = spaceRepository.loadSpace(spaceId)

        // A space with no root hash skips the loop and yields null.
        var nextRootHash = space.rootDirectoryHash
        while (nextRootHash != null) {
            val currentRoot = metadataRepository.loadDirectory(space.id, nextRootHash)
            // The walk goes from newest to oldest, so the first root with a matching commitId is
            // the newest one on the chain.
            if (currentRoot.commitId == commitId) {
                return FoundCommit(
                    space = space,
                    rootDir = currentRoot
                )
            }
            // A root with a null ancestor ends the walk, and the method then returns null.
            nextRootHash = currentRoot.ancestor
        }

        // cannot find the root
        return null
    }

    data class FoundCommit(
        val space: Space,
        val rootDir: DirectoryMetadata
    )
}
