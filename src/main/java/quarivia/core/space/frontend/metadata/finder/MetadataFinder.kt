/*
 * Resolves paths to directory and file metadata by walking down from a fixed base directory,
 * loading each child's metadata through the provider one level at a time. The String overloads
 * wrap the text in path objects. The throwing variants delegate to the OrNull variants and turn
 * null into NotFoundException. A recursive tree printer uses the same provider lookups.
 */
package quarivia.core.space.frontend.metadata.finder

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException

class MetadataFinder(
    private val metadataProvider: MetadataProvider,
    private val baseDirectory: DirectoryMetadata
) {
    private val log = PicologLogger.create("quarivia.core.space.frontend.finder.MetadataFinder")

    suspend fun findDirectoryByPathOrNull(path: String): DirectoryMetadata? =
            findDirectoryByPathOrNull(DirectoryPath(path))

    /**
     * Each part selects the first child whose loaded name matches, so with duplicate names the
     * earliest entry in directories wins. All children at a level are loaded before matching,
     * because map is eager. A path with no parts returns baseDirectory.
     */
    suspend fun findDirectoryByPathOrNull(path: DirectoryPath): DirectoryMetadata? {
        log.trace("Finding directory by path '$path'")

        var dir = baseDirectory

        for (name in path.pathParts) {
            // Empty parts are skipped rather than matched, leaving the current directory
            // unchanged.
            if (name == "") continue

            dir = dir.directories
                .map { metadataProvider.getDirectory(it) }
                .firstOrNull { it.name == name } ?: return null
        }

        return dir
    }

    suspend fun findDirectoryByPath(path: String): DirectoryMetadata =
        findDirectoryByPath(DirectoryPath(path))

    suspend fun findDirectoryByPath(path: DirectoryPath): DirectoryMetadata {
        return findDirectoryByPathOrNull(path)
            ?: throw NotFoundException("Directory '$path' not found")
    }

    suspend fun findFileByPathOrNull(path: String): FileMetadata? =
            findFileByPathOrNull(FilePath(path))

    suspend fun findFileByPathOrNull(path: FilePath): FileMetadata? {
        log.trace("Finding file by path '$path'")
        // A root parent uses baseDirectory directly; otherwise a missing parent directory makes
        // the whole call return null.
        return (if (path.parentDir().isRoot()) baseDirectory
                else findDirectoryByPathOrNull(path.parentDir()) ?: return null)
            .files
            ?.map { metadataProvider.getFile(it) }
            ?.firstOrNull { it.name == path.name }
    }

    suspend fun findFileByPath(path: String): FileMetadata =
            findFileByPath(FilePath(path))

    suspend fun findFileByPath(path: FilePath): FileMetadata {
        return findFileByPathOrNull(path)
            ?: throw NotFoundException("File '$path' not found")
    }

    /**
     * Prints the directory, then its subdirectories two spaces deeper, then its files. For
     * example, with indent 0 a directory prints as "\name" and each of its files as "  \name".
     */
    suspend fun printTree(dir: DirectoryMetadata = baseDirectory, indent: Int = 0) {
        val indentStr = buildString {
            for (i in 0 until indent) {
                append(' ')
            }
        }

        println(indentStr + '\\' + dir.name)

        for (subdir in dir.directories.map { metadataProvider.getDirectory(it) }) {
            printTree(subdir, indent + 2)
        }
        for (file in dir.files.map { metadataProvider.getFile(it) }) {
            println(indentStr + "  \\" + file.name)
        }
    }
}
