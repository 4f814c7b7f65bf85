/*
 * Turns the difference between a directory snapshot and its ancestor snapshot into a time-ordered
 * list of creation, fork, new-version, move and deletion records for directories and files.
 * computeChanges gets the comparison from DirectoryCompare and walks new directories, deleted
 * directories, new files and deleted files, in that order, against shared hash-to-path maps and
 * deletion lists that earlier passes prune. Forks are resolved by walking back from a base
 * snapshot to the ancestor's commit to find its old path. The result is sorted by a date-first
 * comparator, and filterOutImplicitRecords can then drop directory records implied by changes
 * inside them.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.history.model.ChangeAction
import quarivia.core.space.frontend.history.model.DirectoryHistoryRecord
import quarivia.core.space.frontend.history.model.FileHistoryRecord
import quarivia.core.space.frontend.history.model.HistoryRecord
import quarivia.core.space.frontend.history.model.MetadataType
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException

/**
 * Builds history records from snapshots fetched through the given metadata provider.
 */
class HistoryInterpreter (
    private val metadataProvider: MetadataProvider
) {

    /**
     * Shares the same provider, so every diff in this class reads the same metadata source.
     */
    private val directoryCompare = DirectoryCompare(metadataProvider)

    /**
     * The default base directory is dir itself, so forked ancestors are looked up in dir's own
     * ancestor chain unless a later snapshot is given.
     */
    suspend fun computeChanges (
        dir: DirectoryMetadata,
        baseDirectory: DirectoryMetadata = dir
    ): List<HistoryRecord<*>>
    {

        // Previous is null both for a first snapshot and when the provider has no entry for the
        // ancestor hash.
        val previous = dir.ancestor?.let { metadataProvider.getDirectoryOrNull(it) }

        val diff = directoryCompare.compareDirectories(dir, previous)

        // Mutable copies, because removeCopiedSubDirsAndFiles prunes hashes from them while the
        // loops below run.
        val hashToDir = diff.hashToDirectoryPath.toMutableMap()
        val hashToFile = diff.hashToFilePath.toMutableMap()

        // Mutable because each ancestor that got a successor record is removed, so it is not also
        // reported as deleted.
        val deletedFiles = diff.deletedFileMetadata.toMutableList()
        val deletedDirs = diff.deletedDirectoryMetadata.toMutableList()

        val builder = mutableListOf<HistoryRecord<*>>()

        for (newDir in diff.newDirectoryMetadata) {

            // Entries whose hash has no path, including those pruned as contents of a moved or
            // forked directory, yield no record.
            val path = hashToDir[newDir.hash] ?: continue

            if (newDir.ancestor == null) {

                builder.add(DirectoryHistoryRecord(
                    action = ChangeAction.CREATION,
                    metadata = newDir,
                    newPath = path,
                    commitId = newDir.commitId,
                    date = newDir.date
                ))

            } else {

                // A path for the ancestor hash in this diff means the ancestor is still in view
                // here, so it is either the same location (new version) or another one (move).
                val oldPath = hashToDir[newDir.ancestor]

                if (oldPath == null) {

                    // Directory forked to a new location
                    val ancestor = metadataProvider.getDirectory(newDir.ancestor)
                    // May be null if the ancestor's hash has no path in the diff of its own
                    // commit; the record then carries a null old path.
                    val ancestorPath = locateDirectory(ancestor, baseDirectory)

                    builder.add(DirectoryHistoryRecord(
                        action = ChangeAction.FORK,
                        metadata = newDir,
                        newPath = path,
                        oldPath = ancestorPath,
                        commitId = newDir.commitId,
                        date = newDir.date
                    ))

                    // Remove the directories and files contained in the ancestor
                    removeCopiedSubDirsAndFiles(hashToDir, hashToFile, ancestor)

                } else if (path == oldPath) {

                    // New version of directory
                    builder.add(DirectoryHistoryRecord(
                        action = ChangeAction.NEW_VERSION,
                        metadata = newDir,
                        newPath = path,
                        oldPath = null,
                        commitId = newDir.commitId,
                        date = newDir.date
                    ))

                } else {

                    // Directory moved to new location
                    builder.add(DirectoryHistoryRecord(
                        action = ChangeAction.MOVE,
                        metadata = newDir,
                        newPath = path,
                        oldPath = oldPath,
                        commitId = newDir.commitId,
                        date = newDir.date
                    ))

                    // Remove the directories and files contained in the ancestor
                    removeCopiedSubDirsAndFiles(hashToDir, hashToFile, metadataProvider.getDirectory(newDir.ancestor))

                }

                // Runs after each branch with an ancestor, so this removal depends on the fetched
                // metadata being equal to the instance held in the deletion list.
                deletedDirs.remove(metadataProvider.getDirectory(newDir.ancestor))

            }

        }

        // Runs after the new-directory pass so that ancestors of surviving directories are already
        // gone from this list.
        for (deletedDir in deletedDirs) {

            // Pruned hashes are skipped here too, so contents carried by a moved or forked
            // directory are not listed as deleted.
            val path = hashToDir[deletedDir.hash] ?: continue

            builder.add(DirectoryHistoryRecord(
                action = ChangeAction.DELETION,
                metadata = deletedDir,
                newPath = null,
                oldPath = path,
                commitId = dir.commitId,
                date = dir.date
            ))

        }

        // Runs after the directory pass, so file hashes pruned by directory moves and forks are
        // already gone.
        for (newFile in diff.newFileMetadata) {

            val path = hashToFile[newFile.hash] ?: continue

            if (newFile.ancestor == null) {

                builder.add(FileHistoryRecord(
                    action = ChangeAction.CREATION,
                    metadata = newFile,
                    newPath = path,
                    commitId = newFile.commitId,
                    date = newFile.date
                ))

            } else {

                val oldPath = hashToFile[newFile.ancestor]

                if (oldPath == null) {

                    // File forked to a new location
                    val ancestor = metadataProvider.getFile(newFile.ancestor)
                    val ancestorPath = locateFile(ancestor, baseDirectory)

                    builder.add(FileHistoryRecord(
                        action = ChangeAction.FORK,
                        metadata = newFile,
                        newPath = path,
                        oldPath = ancestorPath,
                        commitId = newFile.commitId,
                        date = newFile.date
                    ))

                } else if (path == oldPath) {

                    // New version of file
                    builder.add(FileHistoryRecord(
                        action = ChangeAction.NEW_VERSION,
                        metadata = newFile,
                        newPath = path,
                        oldPath = null,
                        commitId = newFile.commitId,
                        date = newFile.date
                    ))

                } else {

                    // File moved to new location
                    builder.add(FileHistoryRecord(
                        action = ChangeAction.MOVE,
                        metadata = newFile,
                        newPath = path,
                        oldPath = oldPath,
                        commitId = newFile.commitId,
                        date = newFile.date
                    ))

                }

                // Same removal as for directories, so a renamed or updated file's predecessor is
                // not reported as deleted.
                deletedFiles.remove(metadataProvider.getFile(newFile.ancestor))

            }

        }

        for (deletedFile in deletedFiles) {

            val path = hashToFile[deletedFile.hash] ?: continue

            builder.add(FileHistoryRecord(
                action = ChangeAction.DELETION,
                metadata = deletedFile,
                newPath = null,
                oldPath = path,
                commitId = dir.commitId,
                date = dir.date
            ))

        }

        // Both directions are compared because compareXToY is not antisymmetric: for a file x and
        // a directory y with a new path it returns 0 one way and -1 the other, which gives 1 here
        // and puts the directory first.
        builder.sortWith { x, y ->
            val xToY = compareXToY(x, y)
            val yToX = compareXToY(y, x)
            if ((xToY < 0 && yToX < 0) || (xToY > 0 && yToX > 0))
                throw Exception("Inconsistent compare: $x <-> $y = $xToY, $yToX")
            // A zero from x-to-y falls back to the negated y-to-x result; two zeros keep the
            // records equal.
            if (xToY != 0) xToY else if (yToX != 0) yToX * -1 else 0
        }

        return builder

    }

    /**
     * Orders records by date first; within a date, directories with a new path come first,
     * shallowest first, and directory deletions come last.
     */
    private fun compareXToY (x: HistoryRecord<*>, y: HistoryRecord<*>): Int {
        if (x.date != y.date)
            return x.date.compareTo(y.date)
        return when (x.metadataType) {
            MetadataType.DIRECTORY -> {
                // Two directories with new paths compare by depth, so depth 1 sorts before depth
                // 3.
                if (x.newPath != null && y.metadataType == MetadataType.DIRECTORY && y.newPath != null)
                    x.newPath!!.depth - y.newPath!!.depth
                else if (x.newPath != null)
                    -1
                else if (y.metadataType == MetadataType.DIRECTORY && y.oldPath != null && y.newPath == null)
                    // Directory deletions go deepest first: old depths 3 and 1 give 1 - 3 = -2, so
                    // the depth-3 deletion sorts ahead.
                    y.oldPath!!.depth - x.oldPath!!.depth
                else
                    1
            }
            MetadataType.FILE -> {
                // A file deletion sorts before any other file record, and two file deletions sort
                // by name: with names a and b this gives -1 and the reverse call gives 0.
                if (x.action == ChangeAction.DELETION && y.metadataType == MetadataType.FILE) {
                    if (y.action != ChangeAction.DELETION)
                        -1
                    else if (x.oldPath!!.name < y.oldPath!!.name)
                        -1
                    else
                        0
                } else {
                    0
                }
            }
        }
    }

    // Drops directory creation and new-version records when another record of the same date lies inside that directory
    fun filterOutImplicitRecords (records: List<HistoryRecord<*>>) =
        records.filter { record ->
            if (record is DirectoryHistoryRecord &&
                (record.action == ChangeAction.CREATION || record.action == ChangeAction.NEW_VERSION)) {
                /**
                 * Safe to force because computeChanges sets a new path on every creation and
                 * new-version record.
                 */
                val recordPath = record.newPath!!
                /**
                 * Scans the whole list for each directory record, so the cost grows with the
                 * square of the list length.
                 */
                records.indexOfFirst {
                    it != record &&
                    it.date == record.date &&
                    (it.newPath?.isContainedIn(recordPath) ?: false ||
                     it.oldPath?.isContainedIn(recordPath) ?: false)
                } == -1
            } else {
                true
            }
        }

    private suspend fun locateDirectory (
        directory: DirectoryMetadata,
        baseDirectory: DirectoryMetadata
    ): DirectoryPath?
    {

        // Fails with InvalidArgumentException or NotFoundException rather than returning null when
        // the commit cannot be reached from the base.
        val rootMetadata = findBaseDirectory(directory.commitId, baseDirectory)

        // Unlike computeChanges, this uses getDirectory for the ancestor.
        val previous = rootMetadata.ancestor?.let { metadataProvider.getDirectory(it) }

        val diff = directoryCompare.compareDirectories(rootMetadata, previous)

        // Null when the directory's hash has no path in that commit's diff.
        return diff.hashToDirectoryPath[directory.hash]

    }

    private suspend fun locateFile (
        file: FileMetadata,
        baseDirectory: DirectoryMetadata
    ): FilePath?
    {

        val rootMetadata = findBaseDirectory(file.commitId, baseDirectory)

        val previous = rootMetadata.ancestor?.let { metadataProvider.getDirectory(it) }

        val diff = directoryCompare.compareDirectories(rootMetadata, previous)

        return diff.hashToFilePath[file.hash]

    }

    private suspend fun findBaseDirectory (
        commitId: Int,
        baseDirectory: DirectoryMetadata
    ): DirectoryMetadata
    {

        // The walk only goes back through ancestors, so a commit after the base's commit, for
        // example 7 from base 5, is rejected before any lookup.
        if (commitId < 0 || commitId > baseDirectory.commitId)
            throw InvalidArgumentException("COMMIT_ID")

        var currentDirectory = baseDirectory

        // Follows ancestor links one snapshot at a time; a chain that ends before reaching the
        // commit throws NotFoundException.
        while (currentDirectory.commitId != commitId) {

            currentDirectory =
                currentDirectory.ancestor
                    ?.let { metadataProvider.getDirectory(it) }
                ?: throw NotFoundException("Commit $commitId")

        }

        return currentDirectory

    }

    /**
     * Removes every child directory and file hash of dir, recursively, from both maps, so later
     * passes skip content that travelled with the directory.
     */
    private suspend fun removeCopiedSubDirsAndFiles (
        hashToDir: MutableMap<String, DirectoryPath>,
        hashToFile: MutableMap<String, FilePath>,
        dir: DirectoryMetadata
    ) {

        // The child lists act as hash keys here and are removed before recursing; later removals
        // of keys already gone do nothing.
        hashToDir.keys.removeAll(dir.directories)
        hashToFile.keys.removeAll(dir.files)

        // Each child is fetched from the provider, so the recursion goes as deep as the directory
        // tree.
        for (subDir in dir.directories.map { metadataProvider.getDirectory(it) })
            removeCopiedSubDirsAndFiles(hashToDir, hashToFile, subDir)

    }


}
