/*
 * Removes a child directory from its parent's metadata by asking the assembly to rewrite the
 * parent directory template without that child's hash. The lookup runs inside the updateDirectory
 * callback, so it matches against the parent's entries as handed to the callback, and
 * deleteEmptyDirectories is passed through unchanged.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.util.error.NotFoundException

class DeleteDirectoryAction(
    val path: DirectoryPath,
    private val deleteEmptyDirectories: Boolean = false
) : AssemblyAction {

    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.DeleteDirectoryAction")

    override suspend fun execute(
        assembly: MetadataAssembly
    ) {
        log.debug("Deleting directory at path '$path'")

        assembly.updateDirectory(
            path = path.parentDir(),
            deleteEmptyDirectories = deleteEmptyDirectories
        ) { dirTemplate, _ ->
            val directories =
                dirTemplate.directories.map { assembly.getDirectory(it) }

            // Children are stored only as hashes, so each is resolved through getDirectory to
            // compare names; the first match is removed, and no match throws NotFoundException.
            val dir =
                directories.find { it.name == path.name } ?: throw NotFoundException(
                    "Directory '$path' not found"
                )

            dirTemplate.copy(
                directories = dirTemplate.directories.minus(
                    dir.hash
                )
            )
        }
    }
}
