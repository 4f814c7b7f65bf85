/*
 * Adds a directory at the given path to the transaction's assembly, commits when auto-commit is
 * set, then looks the directory up again by path to return its metadata.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.metadata.assembly.actions.PutDirectoryAction
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata

internal class PutDirectoryInTransaction(
    private val path: DirectoryPath,
    private val transaction: SpaceTransaction
) : suspend (CoroutineScope) -> DirectoryMetadata {
    override suspend operator fun invoke(scope: CoroutineScope): DirectoryMetadata {
        val action = PutDirectoryAction(path)
        action.execute(transaction.assembly)
        if (transaction.autoCommit) {
            transaction.commit()
        }
        // The lookup runs after the action and any commit, so it reads from the assembly the
        // action just changed.
        val finder = transaction.assembly.finder()
        return finder.findDirectoryByPath(path)
    }
}
