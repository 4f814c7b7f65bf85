package quarivia.storage.differ

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.SpaceTransaction

/**
 * Takes the next task from the queue and computes its changes and follow-up tasks.
 */
internal class NextTaskComputation(
    private val differ: StorageDiffer,
    private val tx: SpaceTransaction,
    private val taskQueue: MutableList<StorageDiffer.Task>
) : suspend (CoroutineScope) -> Pair<List<StorageFileChange>, List<StorageDiffer.Task>> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<StorageFileChange>, List<StorageDiffer.Task>> {
        // Takes the oldest task and removes it before computing, so it is not retried if
        // computeNext throws; an empty queue throws.
        return differ.computeNext(tx, taskQueue.removeAt(0))
    }
}
