/*
 * Holds one stored record of a synced file and rebuilds its relative path.
 */
package quarivia.sync.filestate

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

data class FileState(
    val syncConnectionId: Int,
    val directory: String,
    val filename: String,
    val metadata: String,
    val contentHash: String,
    val attributes: FileAttributes
) {
    fun toPath(): String {
        // An empty directory marks a root-level file, so no separator is added. For example,
        // directory "a/b" and filename "c" give "a/b/c".
        if (directory == "") {
            return filename
        } else {
            return "${directory}/${filename}"
        }
    }
}
