/*
 * Bundles file and directory metadata to add and to remove with a new Commit, and converts them
 * into one MetadataBatchUpdate.
 */
package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate

class RebaseResult(
    val addFiles: List<FileMetadata>,
    val addDirectories: List<DirectoryMetadata>,
    val removeFiles: List<FileMetadata>,
    val removeDirectories: List<DirectoryMetadata>,
    val newCommit: Commit,
) {
    /**
     * The root comes from newCommit, and directories come before files in both groups, which is
     * the reverse of the constructor order.
     */
    fun toBatchUpdate() = MetadataBatchUpdate(
        newCommit.rootDirectory,
        addDirectories,
        addFiles,
        removeDirectories,
        removeFiles,
    )
}
