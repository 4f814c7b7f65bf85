/*
 * Squashes every directory and file newer than a base commit into one commit numbered base + 1,
 * then works out which metadata the rewrite leaves unreferenced. rebase drives the work: squashDir
 * recurses through the tree via metadataProvider and reports entries through six callbacks that
 * append to local lists. findDirAncestor and findFileAncestor walk ancestor chains and report each
 * node they pass. collectGarbage then drops from those reported nodes any whose hash the new
 * commit still uses. All working state lives in locals of a single rebase call.
 */
package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.nowUtc

class RebaseService(private val metadataProvider: MetadataProvider) {
    private val log = PicologLogger.create(RebaseService::class.qualifiedName!!)

    suspend fun rebase(
        currentRootDir: DirectoryMetadata,
        baseCommitId: Int
    ): RebaseResult {
        // Precondition: the root must be strictly newer than the base, e.g. root 5 with base 3
        // passes, while root 3 with base 3 throws IllegalArgumentException.
        require(currentRootDir.commitId > baseCommitId) { "Current rootDir commitId ${currentRootDir.commitId} must be above baseCommitId $baseCommitId" }
        val startTime = nowUtc()
        // The commit lists receive the full content of the new commit, the add lists only
        // rewritten copies, and the deref lists the nodes passed while walking ancestor chains.
        val commitDirs = mutableListOf<DirectoryMetadata>()
        val commitFiles = mutableListOf<FileMetadata>()
        val addDirs = mutableListOf<DirectoryMetadata>()
        val addFiles = mutableListOf<FileMetadata>()
        val derefDirs = mutableListOf<DirectoryMetadata>()
        val derefFiles = mutableListOf<FileMetadata>()

        val newRoot = squashDir(
            currentRootDir,
            baseCommitId,
            CommittedDirectoryCollector(commitDirs),
            CommittedFileCollector(commitFiles),
            AddedDirectoryCollector(addDirs),
            AddedFileCollector(addFiles),
            DereferencedDirectoryCollector(derefDirs),
            DereferencedFileCollector(derefFiles)
        )
        // squashDir reports subdirectories through commitDir but never the directory it returns,
        // so the root is appended here, last.
        commitDirs.add(newRoot)

        // Reversing puts the root, appended last, at the head of the directory list.
        val newCommit = Commit(commitDirs.asReversed(), commitFiles.toList())
        // The new root's ancestor is the nearest directory at or below the base commit, or null
        // when its chain ends first.
        val oldRoot = newRoot.ancestor
            ?.let { metadataProvider.getDirectory(it) }
        newCommit.verify(oldRoot)

        val garbage = collectGarbage(newCommit, derefDirs, derefFiles)
        log.debug("Rebase completed in ${nowUtc() - startTime}")
        return RebaseResult(
            addFiles = addFiles,
            addDirectories = addDirs,
            removeFiles = garbage.removeFiles,
            removeDirectories = garbage.removeDirs,
            newCommit = newCommit
        )

    }

    class GarbageCollectionResult(
        val removeDirs: List<DirectoryMetadata>,
        val removeFiles: List<FileMetadata>
    )

    // Collapses every change above baseCommitId into a single commit with id baseCommitId + 1
    private suspend fun squashDir(
        dir: DirectoryMetadata,
        baseCommitId: Int,
        commitDir: (DirectoryMetadata) -> Unit,
        commitFile: (FileMetadata) -> Unit,
        addDir: (DirectoryMetadata) -> Unit,
        addFile: (FileMetadata) -> Unit,
        derefDir: (DirectoryMetadata) -> Unit,
        derefFile: (FileMetadata) -> Unit
    ): DirectoryMetadata {
        val newCommitId = baseCommitId + 1
        /**
         * Three cases for base 3: a directory at 7 is rewritten to 4, one already at 4 is kept as
         * is, and one at 3 or lower throws.
         */
        if (dir.commitId > newCommitId) {

            val directories = dir.directories
                .map { metadataProvider.getDirectory(it) }
                .map {
                    // Children at or below the base are shared with the base tree and are
                    // referenced by their existing hash without being visited.
                    if (it.commitId > baseCommitId) {
                        val newSubdir = squashDir(
                            it,
                            baseCommitId,
                            commitDir,
                            commitFile,
                            addDir,
                            addFile,
                            derefDir,
                            derefFile
                        )
                        // The subdirectory is reported only after its own subtree, so within
                        // squashed parts children enter commitDirs before their parents.
                        commitDir(newSubdir)
                        newSubdir.hash
                    } else {
                        it.hash
                    }
                }

            val files = dir.files
                .map { metadataProvider.getFile(it) }
                .map {
                    if (it.commitId > baseCommitId) {
                        val newFile = squashFile(it, baseCommitId, addFile, derefFile)
                        commitFile(newFile)
                        newFile.hash
                    } else {
                        it.hash
                    }
                }

            // The walk starts at dir itself, so dir is also reported as dereferenced along with
            // every ancestor above the base.
            val ancestor = findDirAncestor(dir, baseCommitId, derefDir)

            val newDir = dir.copy(
                directories = directories.sorted(),
                files = files.sorted(),
                ancestor = ancestor,
                commitId = newCommitId
            )
            // Only rewritten copies are reported as added; directories already at base + 1 are
            // recorded as commit content but not added.
            addDir(newDir)
            return newDir

        } else if (dir.commitId == newCommitId) {

            // A directory already at base + 1 stays unchanged, but its same-commit descendants
            // must still be recorded as part of the new commit.
            commitChildrenRecursively(dir, commitDir, commitFile)
            return dir
        } else {
            throw IllegalArgumentException("dir is older than base commit")
        }
    }

    private suspend fun squashFile(
        file: FileMetadata,
        baseCommitId: Int,
        addFile: (FileMetadata) -> Unit,
        derefFile: (FileMetadata) -> Unit
    ): FileMetadata {
        val newCommitId = baseCommitId + 1
        // Same three cases as squashDir: newer than base + 1 is rewritten, equal is kept, older
        // throws.
        if (file.commitId > newCommitId) {
            val ancestor = findFileAncestor(file, baseCommitId, derefFile)
            val newFile = file.copy(
                ancestor = ancestor,
                commitId = newCommitId
            )
            addFile(newFile)
            return newFile
        } else if (file.commitId == newCommitId) {
            return file
        } else {
            throw IllegalArgumentException("file is older than base commit")
        }
    }

    // Walks the ancestor chain, dereferencing each visited directory, until one at or below the base commit
    private suspend fun findDirAncestor(
        dir: DirectoryMetadata,
        baseCommitId: Int,
        derefDir: (DirectoryMetadata) -> Unit
    ): String? {
        // Example with base 3: dir at 7 with ancestor 6, whose ancestor is 2, reports 7 and 6 as
        // dereferenced and returns the hash of 2; the node it returns is never reported.
        var ancestorDir = getAncestorDir(derefDir, dir)
        while (ancestorDir != null) {
            if (ancestorDir.commitId <= baseCommitId) {
                return ancestorDir.hash
            }
            ancestorDir = getAncestorDir(derefDir, ancestorDir)
        }
        // Null when the chain ends or an ancestor hash no longer resolves before reaching the
        // base.
        return null
    }

    private suspend fun findFileAncestor(
        file: FileMetadata,
        baseCommitId: Int,
        derefFile: (FileMetadata) -> Unit
    ): String? {
        // Same walk as findDirAncestor: each file passed above the base is reported, and the first
        // at or below it supplies the hash.
        var ancestorFile = getAncestorFile(derefFile, file)
        while (ancestorFile != null) {
            if (ancestorFile.commitId <= baseCommitId) {
                return ancestorFile.hash
            }
            ancestorFile = getAncestorFile(derefFile, ancestorFile)
        }
        return null
    }

    private suspend fun commitChildrenRecursively(
        dir: DirectoryMetadata,
        commitDir: (DirectoryMetadata) -> Unit,
        commitFile: (FileMetadata) -> Unit
    ) {
        val directories = dir.directories.map { metadataProvider.getDirectory(it) }
        // Only children carrying the same commitId are part of this commit; older children belong
        // to earlier commits and are skipped with their subtrees.
        directories.filter { it.commitId == dir.commitId }
            .forEach {
                commitDir(it)
                commitChildrenRecursively(it, commitDir, commitFile)
            }
        val files = dir.files.map { metadataProvider.getFile(it) }
        files.filter { it.commitId == dir.commitId }
            .forEach {
                commitFile(it)
            }
    }

    /**
     * A dereferenced node survives if the new commit still contains its hash; the remaining nodes,
     * deduplicated in sets, become the removal lists.
     */
    private suspend fun collectGarbage(
        newCommit: Commit,
        derefDirs: List<DirectoryMetadata>,
        derefFiles: List<FileMetadata>
    ): GarbageCollectionResult {
        val newCommitFiles = newCommit.files
            .map { it.hash }
            .toSet()
        val newCommitDirs = newCommit.directories
            .map { it.hash }
            .toSet()

        val removeDirs = mutableSetOf<DirectoryMetadata>()
        val removeFiles = mutableSetOf<FileMetadata>()

        derefDirs.forEach { dir ->
            collectDirGarbage(newCommitDirs, removeDirs, newCommit, newCommitFiles, removeFiles, dir)
        }

        derefFiles.forEach { file ->
            collectFileGarbage(newCommitFiles, removeFiles, file)
        }


        return GarbageCollectionResult(
            removeDirs.toList(),
            removeFiles.toList()
        )
    }

    internal suspend fun getAncestorDir(
        derefDir: (DirectoryMetadata) -> Unit,
        dir: DirectoryMetadata
    ): DirectoryMetadata? {
        // The callback runs before the lookup, so the given node is reported even when it has no
        // ancestor.
        derefDir(dir)
        return dir.ancestor?.let {
            // An ancestor hash that no longer resolves ends the walk with null instead of failing.
            metadataProvider.getDirectoryOrNull(it)
        }
    }

    internal suspend fun getAncestorFile(derefFile: (FileMetadata) -> Unit, file: FileMetadata): FileMetadata? {
        derefFile(file)
        return file.ancestor?.let {
            metadataProvider.getFileOrNull(it)
        }
    }

    private fun collectFileGarbage(
        newCommitFiles: Set<String>,
        removeFiles: MutableSet<FileMetadata>,
        file: FileMetadata
    ) {
        // A file whose hash is still used by the new commit is kept even though it was
        // dereferenced.
        if (!newCommitFiles.contains(file.hash) && !removeFiles.contains(file)) {
            removeFiles.add(file)
        }
    }

    // Marks a dereferenced directory for removal and descends into children not older than the new commit
    private suspend fun collectDirGarbage(
        newCommitDirs: Set<String>,
        removeDirs: MutableSet<DirectoryMetadata>,
        newCommit: Commit,
        newCommitFiles: Set<String>,
        removeFiles: MutableSet<FileMetadata>,
        dir: DirectoryMetadata
    ) {
        // Checking removeDirs keeps a directory reached from several dereferenced parents from
        // being descended more than once.
        if (!newCommitDirs.contains(dir.hash) && !removeDirs.contains(dir)) {
            removeDirs.add(dir)
            // Children with a commitId below the new commit's are left out of the descent, so
            // neither they nor anything beneath them is marked here.
            dir.directories.map { metadataProvider.getDirectory(it) }
                .filter { it.commitId >= newCommit.commitId }
                .forEach { subDir ->
                    collectDirGarbage(newCommitDirs, removeDirs, newCommit, newCommitFiles, removeFiles, subDir)
                }
            // Files get the same filter, and each one still passes the new-commit hash check in
            // collectFileGarbage.
            dir.files.map { metadataProvider.getFile(it) }
                .filter { it.commitId >= newCommit.commitId }
                .forEach { file ->
                    collectFileGarbage(newCommitFiles, removeFiles, file)
                }
        }
    }
}
