/*
 * Common view of directory and file paths. The of function picks the type by form: empty or
 * slash-ending strings become directories and all others become files, whose constructors reject
 * invalid shapes.
 */
package quarivia.core.space.frontend.path

interface Path {

    val name: String

    val depth: Int

    fun isContainedIn(directoryPath: DirectoryPath): Boolean

    fun parentDir(): DirectoryPath

    companion object {
        fun of(str: String): Path {
            val isDirectory = str == ""  || str.endsWith("/")
            return if (isDirectory) {
                DirectoryPath(str)
            } else {
                FilePath(str)
            }
        }
    }
}
