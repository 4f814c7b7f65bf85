package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Container for a list of directories and list of files
 * contained together in a commit
 */
class Commit(
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>
) {

    /**
     * The first directory is taken as the root, so an empty directory list throws
     * NoSuchElementException here.
     */
    val rootDirectory = directories.first()
    val commitId = rootDirectory.commitId

    /**
     * Every directory and file is checked against the root's space config. The call throws if the
     * root has none.
     */
    fun verify(oldRoot: DirectoryMetadata?) {
        // Verify chain of root directory metadata
        MetadataVerifier.verifyRootDirectoryChain(
            newRoot = rootDirectory,
            oldRoot = oldRoot
        )
        // Verify directories and files
        val spaceConfig = rootDirectory.spaceConfig!!
        directories.forEach { MetadataVerifier.verifyDirectory(it, spaceConfig) }
        files.forEach { MetadataVerifier.verifyFile(it, spaceConfig) }
    }

}
