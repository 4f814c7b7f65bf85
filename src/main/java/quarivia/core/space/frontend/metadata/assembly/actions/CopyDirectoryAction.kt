/*
 * Copies a directory inside a metadata assembly by building a destination directory that takes
 * over the source's child directory and file lists. It resolves the source through the assembly's
 * finder, rejects unversioned spaces and an existing destination, then calls updateDirectory with
 * a lambda that rewrites the destination template.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.util.error.FailedPreconditionException

/**
 * Copies a directory to a new location
 */
class CopyDirectoryAction(
    private val sourcePath: DirectoryPath,
    private val destinationPath: DirectoryPath,
) : AssemblyAction {

    private val log = PicologLogger.create<CopyDirectoryAction>()

    /**
     * The source is looked up before the versioned check, so any error from that lookup comes
     * first.
     */
    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Copying directory from '$sourcePath' to '$destinationPath'")
        // Get source directory
        val existingSourceDirectory = assembly.finder().findDirectoryByPath(sourcePath)
        // 'Copy' semantics are not allowed for unversioned spaces
        if (!assembly.spaceConfig.versioned) {
            throw UnsupportedOperationException("Copy not allowed for unversioned spaces")
        }
        // Copy target must not exist yet
        val existingDestinationDirectory = assembly.finder().findDirectoryByPathOrNull(destinationPath)
        // A second copy to the same path fails here instead of merging into the existing
        // directory.
        if (existingDestinationDirectory != null) {
            throw FailedPreconditionException("Destination directory '$destinationPath' already exists")
        }
        // Copy content of source directory to destination
        assembly.updateDirectory(
            path = destinationPath
        ) { dirTemplate, _ ->
            val hash = if(assembly.spaceConfig.versioned)
                existingSourceDirectory.hash else null
            // Only the child lists and ancestor are replaced; every other template field stays as
            // updateDirectory supplied it.
            dirTemplate.copy(
                directories = existingSourceDirectory.directories,
                files = existingSourceDirectory.files,
                ancestor = hash
            )
        }
    }

}
