package quarivia.core.notary.backend.compaction

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.frontend.metadata.CachingMetadataProvider
import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.frontend.metadata.rebase.RebaseService
import quarivia.core.space.persistence.SpaceDataPersistence
import quarivia.core.space.persistence.content.ContentManager

/**
 * Rebases the commits made after a space's latest attested commit.
 */
class SpaceCompactionService(
    contentManager: ContentManager,
    private val metadataRepository: MetadataRepository,
    spaceRepository: SpaceRepository
) {
    private val log = PicologLogger.create("quarivia.core.notary.backend.compaction.SpaceCompactionService")
    private val spaceDataPersistence = SpaceDataPersistence(contentManager, metadataRepository, spaceRepository)

    /**
     * Runs a compaction of the space by rebasing and re-writing any commits that were made
     * since the latest attested commit.
     *
     * @return the new compaction commit or null if the space doesn't require compaction
     */
    suspend fun performCompaction(space: Space): Commit? {
        // No attested commit yet, so use baseCommitId of -1
        val baseCommitId = space.latestAttestedCommitId ?: -1
        // With the -1 base, every commit counts as unattested. With latestAttestedCommitId 7 and
        // commitId 7, nothing is compacted and null is returned.
        val spaceRequiresCompaction = space.commitId > baseCommitId

        if (spaceRequiresCompaction) {
            log.info("Performing compaction of space $space, baseCommitId: $baseCommitId")

            val metadataProvider =
                CachingMetadataProvider(metadataRepository.createSpaceMetadataProvider(space.id))

            // Preload metadata into cache for fast metadata access during rebase
            val preloadLimit = 100_000
            // Range starts just past the base commit. For example, base 4 and commitId 7 pass 5
            // and 8.
            val initialMetadata = metadataRepository.findByCommitId(
                space.id, baseCommitId + 1, space.commitId + 1, null, preloadLimit)
            // Filling the cache before the rebase lets it read these entries without repository
            // calls.
            metadataProvider.storeMetadata(initialMetadata.directories, initialMetadata.files)

            if (initialMetadata.directories.size + initialMetadata.files.size >= preloadLimit) {
                // If the limit was reached, there may be more metadata which hasn't been preloaded.
                // The metadataProvider will load it on-demand from the repository.
                log.warn("Space is very large. Rebasing will take a long time.")
            }

            val rebaseService =
                RebaseService(metadataProvider)
            // The rebase starts from the space's current root directory.
            val latestRootDir = metadataProvider.getDirectory(space.rootDirectoryHash)
            val result = rebaseService.rebase(latestRootDir, baseCommitId)

            // Nothing is persisted unless the rebase added directories, but result.newCommit is
            // returned either way.
            if (result.addDirectories.isNotEmpty()) { // if things were rebased
                val batchUpdate = result.toBatchUpdate()
                spaceDataPersistence.applyBatchUpdate(
                    space,
                    batchUpdate
                )
            }

            return result.newCommit
        }

        log.info("Compaction not necessary for space $space")
        return null
    }
}
