/*
 * Moves a directory inside a metadata assembly in two updates that share one timestamp: it drops
 * the source from its parent, then builds the destination with the source's child directories and
 * files. The destination must not exist yet.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.millisNowUtc

/**
 * Moves a directory between two locations.
 * Fails if the destination directory already exists.
 * When the space is versioned the destination directory keeps the hash of
 * the source directory.
 */
class MoveDirectoryAction(
    private val sourcePath: DirectoryPath,
    private val destinationPath: DirectoryPath,
    private val deleteEmptyDirectories: Boolean = false
) : AssemblyAction {
    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.MoveDirectoryAction")

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Moving directory from '$sourcePath' to '$destinationPath'")
        val srcDir = assembly.finder().findDirectoryByPath(sourcePath)
        // This check runs before any update, so a destination that already exists throws and this
        // action changes nothing.
        if (assembly.finder().findDirectoryByPathOrNull(destinationPath) != null) {
            throw FailedPreconditionException("Destination directory '$destinationPath' already exists")
        }
        val date = millisNowUtc()

        // The source is unlinked by removing its hash from the parent's directories.
        // deleteEmptyDirectories is passed to this update only.
        assembly.updateDirectory(
            path = sourcePath.parentDir(),
            deleteEmptyDirectories = deleteEmptyDirectories,
            date = date,
        ) { dirTemplate, _ ->
            dirTemplate.copy(directories = dirTemplate.directories - srcDir.hash)
        }

        // The destination takes the source's directories and files as they were read before the
        // parent update. In a versioned space, the source hash becomes the destination's ancestor.
        assembly.updateDirectory(destinationPath, date = date) { dirTemplate, _ ->
            dirTemplate.copy(
                directories = srcDir.directories,
                files = srcDir.files,
                ancestor = if (assembly.spaceConfig.versioned) srcDir.hash else null
            )
        }
    }
}
