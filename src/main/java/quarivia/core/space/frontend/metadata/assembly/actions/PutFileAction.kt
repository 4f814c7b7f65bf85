/*
 * Adds or replaces one file entry in its parent directory inside a metadata assembly. All the work
 * runs in the lambda given to updateDirectory, which receives the parent's directory template and
 * an addFile callback. The lambda loads the directory's current files, rejects name conflicts,
 * builds the new FileMetadata and registers it. It then returns a copy of the template with its
 * file hash list updated.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.millisNowUtc

/**
 * Metadata action that puts a new file into [MetadataAssembly].
 * If a file already exists under the specified path, it will be overwritten unless replacing is disallowed.
 */
class PutFileAction(
    private val path: FilePath,
    private val fileInfo: FileInformation,
    private val allowReplaceExisting: Boolean = true,
    private val ancestor: String? = null,
    private val date: Long = millisNowUtc()
) : AssemblyAction {

    private val log = PicologLogger.create<PutFileAction>()

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Putting file at path '$path'")

        // Both conflict checks throw before addFile runs, so a rejected put registers nothing.
        assembly.updateDirectory(path.parentDir(), date = date) { dirTemplate, addFile ->
            val dirFiles = dirTemplate.files.map { assembly.getFile(it) }
            // Matching is by name only; null means the put creates a new entry.
            val oldFile = dirFiles.firstOrNull { it.name == path.name }

            if (!allowReplaceExisting && oldFile != null) {
                throw FailedPreconditionException("File '$path' already exists")
            }
            // A subdirectory with the same name blocks the put even when replacing is allowed.
            if (dirTemplate.directories.any { hash -> assembly.getDirectory(hash).name == path.name }) {
                throw FailedPreconditionException("Directory '$path' with same name already exists")
            }

            // Attributes left null fall back to the replaced file's values. The ancestor is the
            // explicit one if given, otherwise the old file's hash in versioned spaces only.
            val file = FileMetadata(
                salt = assembly.spaceConfig.salt,
                contentHash = fileInfo.contentHash,
                date = dirTemplate.date,
                executable = fileInfo.attributes.executable ?: oldFile?.executable,
                keyId = dirTemplate.keyId,
                name = path.name,
                size = fileInfo.attributes.size,
                writable = fileInfo.attributes.writable ?: oldFile?.writable,
                ancestor = ancestor ?: if (assembly.spaceConfig.versioned) oldFile?.hash else null,
                commitId = assembly.commitId
            )
            addFile(file)

            // Sorting keeps the hash list order independent of the order in which files were
            // added.
            dirTemplate.copy(
                files = (dirTemplate.files + file.hash - (oldFile?.hash ?: ""))
                    .sorted()
            )
        }
    }

}
