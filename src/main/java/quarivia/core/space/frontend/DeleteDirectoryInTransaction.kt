/*
 * Applies a directory deletion to the transaction's assembly, runs as a suspendable function of a
 * coroutine scope, and commits right away only when the transaction is in auto-commit mode.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.metadata.assembly.actions.DeleteDirectoryAction
import quarivia.core.space.frontend.path.DirectoryPath

internal class DeleteDirectoryInTransaction(
    private val path: DirectoryPath,
    private val transaction: SpaceTransaction
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val action = DeleteDirectoryAction(path)
        action.execute(transaction.assembly)
        if (transaction.autoCommit) {
            transaction.commit()
        }
    }
}
