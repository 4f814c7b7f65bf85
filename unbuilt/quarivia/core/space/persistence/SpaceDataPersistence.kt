/*
 * Applies a metadata batch update to a space in a fixed order: verify, claim content for put
 * files, insert new metadata, swap the space root, then delete removed content and metadata. The
 * root swap is given the space's current root hash, and a ConcurrentModificationException from it
 * becomes ConcurrentSpaceModificationException. Deletions run only after the swap succeeds, so a
 * failed swap leaves removed entries in place.
 */
package quarivia.core.space.persistence

import java.util.ConcurrentModificationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.repository.MetadataBatchInsert
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.util.nowUtc

class SpaceDataPersistence(
    private val contentManager: ContentManager,
    private val metadataRepository: MetadataRepository,
    private val spaceRepository: SpaceRepository,
) {

    private val log = PicologLogger.create("quarivia.core.space.persistence.SpaceDataPersistence")

    suspend fun applyBatchUpdate(space: Space, batchUpdate: MetadataBatchUpdate): Space {
        batchUpdate.verify()
        val startTime = nowUtc()
        claimFiles(space, batchUpdate)
        log.debug("Claiming files completed in ${nowUtc().minus(startTime)}")
        val metadataBatchInsert = MetadataBatchInsert(space.id, batchUpdate.putDirectories, batchUpdate.putFiles)
        metadataRepository.batchInsert(metadataBatchInsert)
        val updatedSpace = try {
            log.debug("Updating space ${space.id} to new root ${batchUpdate.rootDirectory.hash}, commit: ${batchUpdate.rootDirectory.commitId} (expected current root: ${space.rootDirectoryHash})")
            spaceRepository.updateSpace(
                space.id,
                space.rootDirectoryHash,
                batchUpdate.rootDirectory,
                batchUpdate.filesDelta,
                batchUpdate.directoriesDelta,
                batchUpdate.contentSizeDelta
            )
        } catch (e: ConcurrentModificationException) {
            throw ConcurrentSpaceModificationException("CONCURRENT_MODIFICATION")
        }
        contentManager.deleteContent(space.id, batchUpdate.deleteFiles)
        metadataRepository.batchDelete(
            space.id,
            batchUpdate.deleteDirectories.map { it.hash },
            batchUpdate.deleteFiles.map { it.hash }
        )
        return updatedSpace
    }

    // Claims content for every put file using up to 50 concurrent workers fed from a channel
    private suspend fun claimFiles(space: Space, batchUpdate: MetadataBatchUpdate) {
        // Unlimited capacity lets every send finish without suspending, since no worker receives
        // until all files are queued and the channel is closed.
        val channel = Channel<FileMetadata>(Channel.UNLIMITED)
        batchUpdate.putFiles.forEach {
            channel.send(it)
        }
        channel.close()
        // Bounded by 50 and by the file count, so 120 files give 50 workers, 7 give 7, and none
        // starts for zero files.
        val workerCount = min(50, batchUpdate.putFiles.size)
        // Waits for every worker; a failing claim cancels the rest and propagates out of
        // applyBatchUpdate.
        coroutineScope {
            repeat(workerCount) { workerId ->
                launch(Dispatchers.Unconfined + CoroutineName("claim-worker-$workerId")) {
                    // Another worker can drain the channel between this check and the receive;
                    // receiveCatching then yields a closed result, and getOrNull turns it into
                    // null, which is skipped.
                    while (!channel.isEmpty) {
                        channel.receiveCatching().getOrNull()?.let {
                            contentManager.claimContentForFile(space, it, batchUpdate)
                        }
                    }
                }
            }
        }
    }
}
