/*
 * Wraps compaction of one space as a suspend function from Int to Commit?, so callers can run it
 * like any other task.
 */
package quarivia.core.notary.backend

import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.assembly.Commit

internal class CompactSpaceTask(
    private val notaryBackendService: NotaryBackendService,
    private val space: Space): suspend (Int) -> Commit? {

    override suspend fun invoke(maxChangeSetCount: Int): Commit? {
        // The result is whatever the backend's compaction service returns for this space.
        return notaryBackendService.spaceCompactionService.performCompaction(space)
    }
}
