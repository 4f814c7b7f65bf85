/*
 * Computes the difference between two snapshots of a directory tree whose children are referenced
 * by hash. `compareDirectories` seeds the result collections with the two root directories, then
 * hands them as callbacks to the recursive `collectDirectoryDiff`. That method takes set
 * differences of the child hashes, loads metadata only for changed entries, records their paths,
 * and descends into changed subdirectories. Unchanged hashes are never loaded or descended into,
 * so the work grows with the size of the change, not the size of the tree.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException

/**
 * Compare two versions of a directory, returning a [DirectoryDiff] with the differences.
 */
class DirectoryCompare(
    private val metadataProvider: MetadataProvider
) {

    /**
     * Compare two versions of a directory (current state of directory and earlier version), returning a [DirectoryDiff]
     */
    suspend fun compareDirectories(newDir: DirectoryMetadata, oldDir: DirectoryMetadata?): DirectoryDiff {
        val newFileMetadata = mutableSetOf<FileMetadata>()
        val deletedFileMetadata = mutableSetOf<FileMetadata>()
        val newDirectoryMetadata = mutableSetOf<DirectoryMetadata>()
        val deletedDirectoryMetadata = mutableSetOf<DirectoryMetadata>()
        val hashToFilePath = mutableMapOf<String, FilePath>()
        val hashToDirectoryPath = mutableMapOf<String, DirectoryPath>()
        // The root itself is always reported as new, and the old root as deleted, even when both
        // hashes are equal.
        hashToDirectoryPath[newDir.hash] = DirectoryPath(newDir.name)
        newDirectoryMetadata.add(newDir)
        if (oldDir != null) {
            hashToDirectoryPath[oldDir.hash] = DirectoryPath(oldDir.name)
            deletedDirectoryMetadata.add(oldDir)
        }
        // Recursion starts from an empty base path, so a root with a non-empty name has its
        // children placed under that name.
        collectDirectoryDiff(
            path = DirectoryPath(""),
            newDir = newDir,
            oldDir = oldDir,
            hashToDirPath = DirectoryPathRecorder(hashToDirectoryPath),
            hashToFilePath = FilePathRecorder(hashToFilePath),
            newFileMetadata = NewFileCollector(newFileMetadata),
            deletedFileMetadata = DeletedFileCollector(deletedFileMetadata),
            newDirectoryMetadata = NewDirectoryCollector(newDirectoryMetadata),
            deletedDirectoryMetadata = DeletedDirectoryCollector(deletedDirectoryMetadata)
        )
        // `toMap` and `toSet` return read-only copies, so the returned diff is detached from the
        // mutable working collections.
        return DirectoryDiff(
            hashToDirectoryPath = hashToDirectoryPath.toMap(),
            hashToFilePath = hashToFilePath.toMap(),
            newFileMetadata = newFileMetadata.toSet(),
            deletedFileMetadata = deletedFileMetadata.toSet(),
            newDirectoryMetadata = newDirectoryMetadata.toSet(),
            deletedDirectoryMetadata = deletedDirectoryMetadata.toSet()
        )
    }

    /**
     * Recursive function to actually compute the [DirectoryDiff] using the two versions of the given directory metadata
     */
    private suspend fun collectDirectoryDiff(
        path: DirectoryPath,
        newDir: DirectoryMetadata?,
        oldDir: DirectoryMetadata?,
        hashToDirPath: (String, DirectoryPath) -> Unit,
        hashToFilePath: (String, FilePath) -> Unit,
        newFileMetadata: (FileMetadata) -> Unit,
        deletedFileMetadata: (FileMetadata) -> Unit,
        newDirectoryMetadata: (DirectoryMetadata) -> Unit,
        deletedDirectoryMetadata: (DirectoryMetadata) -> Unit
    ) {
        // Child hashes present in both versions drop out here. For example, old files {a, b} and
        // new files {b, c} give new {c} and deleted {a}, and b is never looked up. A null side
        // contributes an empty set.
        val newFileHashes = newDir?.files?.minus(oldDir?.files.orEmpty()).orEmpty()
        val deletedFileHashes = oldDir?.files?.minus(newDir?.files.orEmpty()).orEmpty()
        val newDirectoryHashes = newDir?.directories?.minus(oldDir?.directories.orEmpty()).orEmpty()
        val deletedDirectoryHashes = oldDir?.directories?.minus(newDir?.directories.orEmpty()).orEmpty()
        val newFiles = newFileHashes.map { newFile -> metadataProvider.getFile(newFile) }
        // A deleted file's metadata must still be retrievable; a missing entry aborts the whole
        // comparison with `NotFoundException`.
        val deletedFiles = deletedFileHashes.map { deletedFile ->
            metadataProvider.getFileOrNull(deletedFile) ?: throw NotFoundException("Deleted file $deletedFile not found")
        }
        val newDirectories = newDirectoryHashes.map { newDirectoryHash ->
            metadataProvider.getDirectory(newDirectoryHash)
        }
        val deletedDirectories = deletedDirectoryHashes.map { deletedDirectoryHash ->
            metadataProvider.getDirectory(deletedDirectoryHash)
        }

        // An empty name maps to the empty base path instead of being appended as a segment.
        val newDirPath = newDir?.let {
            if (it.name.isEmpty()) {
                DirectoryPath("")
            } else {
                path.resolveSubdir(it.name)
            }
        }

        val oldDirPath = oldDir?.let {
            if (it.name.isEmpty()) {
                DirectoryPath("")
            } else {
                path.resolveSubdir(it.name)
            }
        }

        // `newDirPath` is non-null here whenever the list is non-empty, because `newFiles` is
        // empty when `newDir` is null.
        newFiles.forEach {
            // Maps are keyed by hash. If a file moves between directories, its hash is recorded
            // under both paths, and the later write wins.
            hashToFilePath(it.hash, newDirPath!!.resolveFile(it.name))
            newFileMetadata(it)
        }
        deletedFiles.forEach {
            hashToFilePath(it.hash, oldDirPath!!.resolveFile(it.name))
            deletedFileMetadata(it)
        }
        // Subdirectories are keyed by path so that a new and a deleted version with the same name
        // pair up. For example, "docs" with hash d2 pairs with "docs" with hash d1.
        val pathToNewDirectory = mutableMapOf<DirectoryPath, DirectoryMetadata>()
        newDirectories.forEach {
            val subdirPath = newDirPath!!.resolveSubdir(it.name)
            pathToNewDirectory[subdirPath] = it
            hashToDirPath(it.hash, subdirPath)
            newDirectoryMetadata(it)
        }
        val pathToDeletedDirectory = mutableMapOf<DirectoryPath, DirectoryMetadata>()
        deletedDirectories.forEach {
            val subdirPath = oldDirPath!!.resolveSubdir(it.name)
            pathToDeletedDirectory[subdirPath] = it
            hashToDirPath(it.hash, subdirPath)
            deletedDirectoryMetadata(it)
        }

        // For each changed subdirectory, the walk descends with its counterpart at the same path,
        // if one exists. Inside a paired subdirectory, only the inner changes are reported. An
        // unpaired subdirectory is compared against null, so its whole content counts as new.
        pathToNewDirectory.forEach { (subdirPath, newSubdir) ->
            collectDirectoryDiff(
                path = newDirPath!!,
                newDir = newSubdir,
                oldDir = pathToDeletedDirectory[subdirPath],
                hashToDirPath = hashToDirPath,
                hashToFilePath = hashToFilePath,
                newFileMetadata = newFileMetadata,
                deletedFileMetadata = deletedFileMetadata,
                newDirectoryMetadata = newDirectoryMetadata,
                deletedDirectoryMetadata = deletedDirectoryMetadata
            )
        }
        // Deleted subdirectories are walked symmetrically, and unpaired ones report all of their
        // content as deleted. Paired paths are visited by both loops, so the same records are sent
        // to the collectors twice.
        pathToDeletedDirectory.forEach { (subdirPath, deletedSubdir) ->
            collectDirectoryDiff(
                path = oldDirPath!!,
                newDir = pathToNewDirectory[subdirPath],
                oldDir = deletedSubdir,
                hashToDirPath = hashToDirPath,
                hashToFilePath = hashToFilePath,
                newFileMetadata = newFileMetadata,
                deletedFileMetadata = deletedFileMetadata,
                newDirectoryMetadata = newDirectoryMetadata,
                deletedDirectoryMetadata = deletedDirectoryMetadata
            )
        }

    }

    /**
     * The result of a comparison. It holds the path of every changed file and directory, keyed by
     * hash, together with the metadata of added and removed entries, including both roots.
     */
    class DirectoryDiff(
        val hashToDirectoryPath: Map<String, DirectoryPath>,
        val hashToFilePath: Map<String, FilePath>,
        val newFileMetadata: Set<FileMetadata>,
        val deletedFileMetadata: Set<FileMetadata>,
        val newDirectoryMetadata: Set<DirectoryMetadata>,
        val deletedDirectoryMetadata: Set<DirectoryMetadata>
    )

}
