/*
 * Moves a file in two steps: a put at the destination, then a delete at the source, both stamped
 * with the same time. If the put throws, the delete is never reached and the source stays in
 * place.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.util.millisNowUtc

/** Moves a file between two locations */
class MoveFileAction(
    private val sourcePath: FilePath,
    private val destinationPath: FilePath,
    private val allowReplaceExisting: Boolean = false,
    private val deleteEmptyDirectories: Boolean = false
) : AssemblyAction {
    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.MoveFileAction")

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Moving file from '$sourcePath' to '$destinationPath'")

        val srcFile = assembly.finder().findFileByPath(sourcePath)
        val date = millisNowUtc()

        PutFileAction(
            destinationPath,
            FileInformation.fromFileMetadata(srcFile),
            allowReplaceExisting,
            if (assembly.spaceConfig.versioned) srcFile.hash else null,
            date
        ).execute(assembly)

        // This runs only after the put has returned, so the file is never missing from both paths.
        DeleteFileAction(sourcePath, deleteEmptyDirectories, date).execute(assembly)
    }
}
