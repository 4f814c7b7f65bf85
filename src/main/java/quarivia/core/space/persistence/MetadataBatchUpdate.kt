/*
 * Groups the directory and file metadata to write and to delete under one root directory, and
 * computes the net count and content-size changes when it is built; verify checks that all written
 * entries carry one commit ID.
 */
package quarivia.core.space.persistence

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.InvalidArgumentException

class MetadataBatchUpdate(
    val rootDirectory: DirectoryMetadata,
    val putDirectories: List<DirectoryMetadata>,
    val putFiles: List<FileMetadata>,
    val deleteDirectories: List<DirectoryMetadata>,
    val deleteFiles: List<FileMetadata>
) {
    /**
     * Net changes can be negative, so two puts and three deletes give -1.
     */
    val filesDelta = putFiles.size - deleteFiles.size
    val directoriesDelta = putDirectories.size - deleteDirectories.size
    val contentSizeDelta = putFiles.sumOf { it.size } - deleteFiles.sumOf { it.size }

    // Every put entry must belong to the same commit as the first one.
    fun verify() {
        // The reference commit comes from the first directory, or else the first file; with no
        // puts at all, first() throws NoSuchElementException.
        val commitId = putDirectories.firstOrNull()?.commitId ?: putFiles.first().commitId
        for (dir in putDirectories) {
            if (dir.commitId != commitId) {
                throw InvalidArgumentException("Directory $dir has an invalid commit ID")
            }
        }
        for (file in putFiles) {
            if (file.commitId != commitId) {
                throw InvalidArgumentException("File $file has an invalid commit ID")
            }
        }
    }
}
