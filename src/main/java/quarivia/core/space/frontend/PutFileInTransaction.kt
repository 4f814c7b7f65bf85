/*
 * Records a file at the given path, with the supplied file information, in the transaction's
 * assembly and returns that file's metadata as found afterwards through the assembly's finder.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineScope
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.actions.PutFileAction
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata

internal class PutFileInTransaction(
    private val path: FilePath,
    private val fileInfo: FileInformation,
    private val transaction: SpaceTransaction
) : suspend (CoroutineScope) -> FileMetadata {
    /**
     * The scope parameter is not read; the result comes from findFileByPath after the action and
     * any auto-commit have run.
     */
    override suspend operator fun invoke(scope: CoroutineScope): FileMetadata {
        val action = PutFileAction(path, fileInfo)
        action.execute(transaction.assembly)
        if (transaction.autoCommit) {
            transaction.commit()
        }
        val finder = transaction.assembly.finder()
        return finder.findFileByPath(path)
    }
}
