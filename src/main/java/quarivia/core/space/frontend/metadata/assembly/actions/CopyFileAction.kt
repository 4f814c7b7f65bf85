package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath

/**
 * Copies a file to a new location
 *
 * @property allowReplaceExisting Whether an existing file at the path
 * can be overwritten by this new copy.
 */
class CopyFileAction(
    private val sourcePath: FilePath,
    private val destinationPath: FilePath,
    private val allowReplaceExisting: Boolean = false,
) : AssemblyAction {

    private val log = PicologLogger.create<CopyFileAction>()

    /**
     * File creation is delegated to PutFileAction with the source's content hash and attributes.
     * Whether an existing destination may be replaced is passed on through allowReplaceExisting
     * instead of being checked here.
     */
    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Copying file from '$sourcePath' to '$destinationPath'")
        // Find file to copy
        val existingSourceFile = assembly.finder().findFileByPath(sourcePath)
        // 'Copy' semantics are not allowed for unversioned spaces
        if (!assembly.spaceConfig.versioned) {
            throw UnsupportedOperationException("Copy not allowed for unversioned spaces")
        }
        // Put file with content of existing source file (PutFileAction will create the new file)
        PutFileAction(
            path = destinationPath,
            fileInfo = FileInformation.fromFileMetadata(existingSourceFile),
            allowReplaceExisting = allowReplaceExisting,
            ancestor = if(assembly.spaceConfig.versioned) existingSourceFile.hash else null
        ).execute(assembly)
    }

}
