/*
 * Checks a proposed new directory tree against the stored one and packs it into a
 * MetadataBatchUpdate. createMetadataBatchUpdate fetches the old root and builds mutable lists of
 * every child hash the new directories reference. processDeletedDir then walks the old tree,
 * striking the children it still sees from those lists and collecting every directory and file
 * that is no longer referenced. Each remaining hash must then be consumed by one supplied new file
 * or directory. Hooks run during both walks, and anything they throw propagates to the caller.
 */
package quarivia.core.space.backend.metadata

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate
import quarivia.core.util.error.InvalidArgumentException

/**
 * Holds no state apart from the provider and the logger, so separate calls share no data.
 */
class MetadataUpdater(private val metadataProvider: MetadataProvider) {

    private val log = PicologLogger.create("quarivia.core.space.backend.metadata.MetadataUpdater")

    // The hooks allow you to insert additional verification logic. If they throw, the execution of the method is aborted
    suspend fun createMetadataBatchUpdate(
        oldRootDirectoryHash: String,
        newDirectories: List<DirectoryMetadata>,
        newFiles: List<FileMetadata>,
        verifyDirectoryAddedChangeHook: (newSubDir: DirectoryMetadata, parent: DirectoryMetadata) -> Unit = { _, _ -> },
        verifyDirectoryRemovedChangeHook: (removedSubDir: DirectoryMetadata, parent: DirectoryMetadata) -> Unit = { _, _ -> }
    ): MetadataBatchUpdate {
        log.info("Creating metadata batch update")
        // first() throws on an empty list, so the caller must put the new root at index 0. The
        // directory loop below skips that index.
        val newRoot = newDirectories.first()
        val oldRoot = metadataProvider.getDirectory(oldRootDirectoryHash)

        // Duplicates are judged by the objects' equals, so equal objects are rejected even if they
        // are listed under different parents.
        if (newDirectories.distinct().size != newDirectories.size) throw InvalidArgumentException("Directory objects must be unique")
        if (newFiles.distinct().size != newFiles.size) throw InvalidArgumentException("File objects must be unique")

        // Verify ancestor
        MetadataVerifier.verifyRootDirectoryChain(newRoot, oldRoot)

        // The new root must carry a space config, and the !! throws if it is null. Its versioned
        // flag later decides how leftover references are treated and whether deletions are
        // reported.
        val spaceConfig = newRoot.spaceConfig!!

        // Check for collisions
        checkForNameCollisions(newDirectories, newFiles)

        // Map of subdirectory hash to its parent directory
        val parentMap = mutableMapOf<String, DirectoryMetadata>()

        // If two new directories list the same subdirectory hash, the later one overwrites the
        // earlier as parent.
        for (dir in newDirectories) {
            for (subDirHash in dir.directories) {
                parentMap[subDirHash] = dir
            }
        }

        // These are lists rather than sets, so they keep duplicates: a hash referenced twice must
        // be matched twice.
        val uncheckedNewDirHashes = newDirectories.flatMap { it.directories }.toMutableList()
        val uncheckedNewFileHashes = newDirectories.flatMap { it.files }.toMutableList()

        val allDeletedDirs = mutableSetOf<DirectoryMetadata>()
        val allDeletedFiles = mutableSetOf<FileMetadata>()

        // Example: the old root lists directories [A, B] and the new root lists [A, C]. The
        // unchecked list is [A, C], so B is deleted, A is struck (leaving [C]), and the walk
        // recurses into B. C must then be supplied as a new directory.
        processDeletedDir(
            allDeletedDirs,
            uncheckedNewDirHashes,
            uncheckedNewFileHashes,
            allDeletedFiles,
            verifyDirectoryRemovedChangeHook,
            oldRoot
        )

        // Verify files
        for (f in newFiles) {
            MetadataVerifier.verifyFile(f, spaceConfig)

            if (f.ancestor != null) {
                // The ancestor is fetched only for the lookup itself, and its value is discarded.
                metadataProvider.getFile(f.ancestor!!)
            }

            if (f.commitId != newRoot.commitId) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", f)
            }

            // Check whether the hash is mentioned in any present directory
            val isReferenced = removeFirst(uncheckedNewFileHashes, f.hash)
            // References already struck by processDeletedDir no longer count, so a supplied file
            // must fill a reference that the old tree did not account for.
            if (!isReferenced) throw InvalidMetadataException("FILE_NOT_REFERENCED", f)
        }

        // Verify directories
        for (d in newDirectories.subList(1, newDirectories.size)) {
            // Index 0 is the root, which verifyRootDirectoryChain has already checked.
            MetadataVerifier.verifyDirectory(d, spaceConfig)

            if (d.ancestor != null) {
                metadataProvider.getDirectory(d.ancestor!!)
            }

            if (d.commitId != newRoot.commitId) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", d)
            }

            val isReferenced = removeFirst(uncheckedNewDirHashes, d.hash)
            if (!isReferenced) throw InvalidMetadataException("DIRECTORY_NOT_REFERENCED", d)

            // This is never null here: the hash was just found in the reference list, and that
            // list is built from the same directories as parentMap.
            val parent = parentMap[d.hash]!!

            verifyDirectoryAddedChangeHook(d, parent)
        }

        // In a non-versioned space, every reference must be covered either by an old child or by a
        // supplied object.
        if (!spaceConfig.versioned) {
            if (uncheckedNewDirHashes.isNotEmpty()) {
                throw InvalidMetadataException(
                    "DIRECTORY_MISSING",
                    "Directory ${uncheckedNewDirHashes.first()} missing"
                )
            }
            if (uncheckedNewFileHashes.isNotEmpty()) {
                throw InvalidMetadataException("FILE_MISSING", "File ${uncheckedNewFileHashes.first()} missing")
            }
        } else {
            // Don't allow space config
            for (dirHash in uncheckedNewDirHashes) {
                // In a versioned space, leftover hashes may name stored objects. None of them is
                // the root, so none may carry a space config.
                val dir = newDirectories.firstOrNull { it.hash == dirHash } ?: metadataProvider.getDirectory(dirHash)
                if (dir.spaceConfig != null) {
                    throw InvalidMetadataException("SPACE_CONFIG_PRESENT", dir)
                }
            }

            for (hash in uncheckedNewFileHashes) {
                val f = newFiles.firstOrNull { it.hash == hash }
                if (f == null) {
                    // The lookup result is unused, so the call runs only for the lookup itself.
                    metadataProvider.getFile(hash)
                }
            }
        }

        // Don't add deleted directories/files to versioned spaces
        return MetadataBatchUpdate(
            newRoot,
            newDirectories,
            newFiles,
            if (spaceConfig.versioned) listOf() else allDeletedDirs.toList(),
            if (spaceConfig.versioned) listOf() else allDeletedFiles.toList(),
        )
    }

    /**
     * For each new directory, resolves its children from the supplied lists first and from the
     * provider otherwise, then compares their name hashes.
     */
    private suspend fun checkForNameCollisions(newDirectories: List<DirectoryMetadata>, newFiles: List<FileMetadata>) {
        for (d in newDirectories) {
            // Find all subDir and subFile hashes
            // Look them up in the list of new directories/files
            // Default to querying the DB
            val subDirs = d.directories.map { subDirHash ->
                newDirectories.firstOrNull { it.hash == subDirHash } ?: metadataProvider.getDirectory(subDirHash)
            }
            val subDirNameHashes = subDirs.map { it.nameHash }

            val subFiles = d.files.map { subFileHash ->
                newFiles.firstOrNull { it.hash == subFileHash } ?: metadataProvider.getFile(subFileHash)
            }
            val subFileNameHashes = subFiles.map { it.nameHash }

            // Directories and files share one namespace, so a subdirectory and a file with the
            // same nameHash also collide.
            val namesOccurringMoreThanOnce = (subDirNameHashes + subFileNameHashes).groupingBy { it }.eachCount()
                .filter { it.value > 1 }

            if (namesOccurringMoreThanOnce.isNotEmpty()) {
                throw InvalidMetadataException("NAME_COLLISION", d)
            }
        }
    }

    // Removes the first occurrence of el and returns whether the element was present or not
    private fun <T> removeFirst(list: MutableList<T>, el: T): Boolean {
        // indexOf scans linearly, so matching every reference costs time quadratic in the number
        // of references.
        val idx = list.indexOf(el)
        return if (idx != -1) {
            list.removeAt(idx)
            true
        } else {
            false
        }
    }

    private suspend fun processDeletedDir(
        allDeletedDirs: MutableSet<DirectoryMetadata>,
        uncheckedNewDirHashes: MutableList<String>,
        uncheckedNewFileHashes: MutableList<String>,
        allDeletedFiles: MutableSet<FileMetadata>,
        verifyDirectoryRemovedChangeHook: (removedSubDir: DirectoryMetadata, parent: DirectoryMetadata) -> Unit,
        oldDir: DirectoryMetadata,
    ) {
        // Every visited old directory is recorded, including the old root, which the new root
        // replaces.
        allDeletedDirs.add(oldDir)

        // The diff is taken before the striking below and against the global list. A child counts
        // as deleted only if no unmatched reference anywhere in the new tree names it, not just
        // under this parent.
        val subDirsDiff = oldDir.directories.minus(uncheckedNewDirHashes)
        val deletedSubDirs = subDirsDiff.map { metadataProvider.getDirectory(it) }

        val subFilesDiff = oldDir.files.minus(uncheckedNewFileHashes)
        val deletedSubFiles = subFilesDiff.map { metadataProvider.getFile(it) }

        // Strikes one occurrence per old listing. Deeper recursive calls then see the reduced
        // list.
        for (dir in oldDir.directories) {
            removeFirst(uncheckedNewDirHashes, dir)
        }

        for (file in oldDir.files) {
            removeFirst(uncheckedNewFileHashes, file)
        }

        allDeletedFiles.addAll(deletedSubFiles)

        // The recursion follows deleted subdirectories only, so kept subtrees are not walked.
        for (d in deletedSubDirs) {
            verifyDirectoryRemovedChangeHook(d, oldDir)

            processDeletedDir(
                allDeletedDirs,
                uncheckedNewDirHashes,
                uncheckedNewFileHashes,
                allDeletedFiles,
                verifyDirectoryRemovedChangeHook,
                d,
            )
        }
    }
}
