/*
 * Represents a directory as a relative string that is either empty for the root or ends in a
 * slash. The string is split into parts, with a leading empty entry standing for the root, and
 * name, depth and parent all follow from that list. Child paths are built by appending to the
 * string, and the legacy forms either drop the trailing slash or add a leading one.
 */
package quarivia.core.space.frontend.path

import quarivia.core.util.error.InvalidArgumentException

class DirectoryPath(val path: String) : Path {

    init {
        // must not start with / or end without / (except for empty dir)
        if (path.isNotEmpty() && (path[0] == '/' || path.get(path.length - 1) != '/'))
            throw InvalidArgumentException("Invalid directory path $path")
    }

    /**
     * For "a/b/" the split gives [a, b, ""]; the trailing empty entry is dropped and the root
     * entry prepended, giving ["", "a", "b"], so name is "b" and depth 2. The root gives [""] with
     * depth 0.
     */
    val pathParts = if (path.contains("/")) listOf("") + path.split("/").dropLast(1) else listOf("")
    override val name = pathParts.last()
    override val depth = pathParts.size - 1

    override fun isContainedIn(directoryPath: DirectoryPath): Boolean {
        // This is a plain prefix test. Because directory paths end in a slash, "a/" does not match
        // "ab/", and the root's empty path is a prefix of every path.
        return path.startsWith(directoryPath.path)
    }

    fun isRoot(): Boolean {
        return pathParts.size == 1
    }

    override fun parentDir(): DirectoryPath {
        if (isRoot())
            throw Exception("Tip of the tree reached")
        // The parent is rebuilt from the parts after the root entry, minus the last one: "a/b/"
        // gives "a/", while a one-level path gives the root.
        val parentPath = if (pathParts.size > 2) {
            pathParts.subList(1, pathParts.size - 1).joinToString("/") + "/"
        } else {
            ""
        }
        return DirectoryPath(parentPath)
    }

    fun resolveSubdir(name: String): DirectoryPath {
        if (name.isEmpty()) error("name empty")
        return DirectoryPath(path + name + "/")
    }

    fun resolveFile(name: String): FilePath {
        if (name.isEmpty()) error("name empty")
        return FilePath(path + name)
    }

    override fun equals(other: Any?): Boolean {
        return other is DirectoryPath && path == other.path
    }

    override fun hashCode() = path.hashCode()

    override fun toString() = path

    fun toLegacyPath(): String {
        return if (path == "") "" else path.substring(0, path.length - 1)
    }

    /**
     * The root becomes "/" and "a/b/" becomes "/a/b"; fromHistoryLegacy reverses this mapping.
     */
    fun toHistoryLegacyPath(): String {
        return if (path == "") "/" else ("/" + path.substring(0, path.length - 1))
    }

    companion object {
        fun legacy(str: String): DirectoryPath {
            if (str.isNotEmpty() && str[str.length - 1] == '/')
                throw InvalidArgumentException("Legacy dir path must not end with slash")
            return DirectoryPath(if (str != "") str + "/" else "")
        }

        fun fromHistoryLegacy(str: String): DirectoryPath {
            val path = if (str != "/")
                str.substring(1) + "/"
            else
                ""
            return DirectoryPath(path)
        }
    }
}
