/*
 * Represents a file as a non-empty relative string with no leading or trailing slash, and derives
 * its parent directory, name and depth once at construction.
 */
package quarivia.core.space.frontend.path

import quarivia.core.util.error.InvalidArgumentException

class FilePath(val path: String) : Path {

    init {
        if (path == "" || path[0] == '/' || path[path.length - 1] == '/')
            throw InvalidArgumentException("Invalid file path $path")
    }

    override val name: String
    override val depth: Int
    private val parentDir: DirectoryPath

    init {
        // For "a/b.txt" the last slash is at index 1, giving parent "a/", name "b.txt" and depth
        // 2. A path with no slash has the root as its parent and depth 1.
        val i = path.lastIndexOf("/")
        parentDir = DirectoryPath(if (i != -1) path.substring(0, i + 1) else "")
        name = if (i != -1) path.substring(i + 1) else path
        depth = parentDir.depth + 1
    }

    override fun isContainedIn(directoryPath: DirectoryPath): Boolean {
        return path.startsWith(directoryPath.path)
    }

    override fun parentDir(): DirectoryPath {
        return parentDir
    }

    override fun equals(other: Any?): Boolean {
        return other is FilePath && path == other.path
    }

    override fun hashCode() = path.hashCode()

    override fun toString() = path

    fun toHistoryLegacyPath(): String {
        return "/$path"
    }

}
