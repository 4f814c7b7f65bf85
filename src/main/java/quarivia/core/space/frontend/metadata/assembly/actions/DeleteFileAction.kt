/*
 * Removes a file entry from its parent directory's metadata by having the assembly rewrite the
 * parent template without the file's hash, passing along a date. That date is a default argument,
 * so it is computed when the action is constructed, not when execute runs.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.millisNowUtc

class DeleteFileAction(
    private val path: FilePath,
    private val deleteEmptyDirectories: Boolean = false,
    private val date: Long = millisNowUtc()
) : AssemblyAction {

    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.DeleteFileAction")

    override suspend fun execute(
        assembly: MetadataAssembly
    ) {
        log.debug("Deleting file '$path'")

        assembly.updateDirectory(path.parentDir(), deleteEmptyDirectories, date) { dirTemplate, _ ->
            val files = dirTemplate.files.map { assembly.getFile(it) }

            // File entries are hashes, so each is loaded with getFile to compare its name with
            // path.name; an absent file throws NotFoundException.
            val fileMetadata =
                files.find { it.name == path.name } ?: throw NotFoundException("File '$path' not found")

            dirTemplate.copy(
                files = dirTemplate.files.minus(
                    fileMetadata.hash
                )
            )
        }
    }
}
