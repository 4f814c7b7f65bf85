/*
 * Classifies the running OS by the lowercase prefix of the os.name property. For example, "Mac OS
 * X" maps to MAC, and unmatched names give OTHER.
 */
package quarivia.platform.util

enum class OperatingSystem {
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    companion object {
        fun detect(): OperatingSystem {
            val name = System.getProperty("os.name").lowercase()
            return when {
                name.startsWith("windows") -> WINDOWS
                name.startsWith("mac") -> MAC
                name.startsWith("linux") -> LINUX
                else -> OTHER
            }
        }
    }
}
