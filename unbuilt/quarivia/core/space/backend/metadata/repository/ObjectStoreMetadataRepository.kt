/*
 * Keeps directory and file metadata of each space as JSON objects in an object store, keyed by
 * ObjectLocator from the space id and hash. Inserting a directory also appends its hash to a
 * per-commit index object, a comma-separated list stored under the directory path.
 * findByCommitIdCombined reads those indexes to reach directories, and through their file lists,
 * files of a commit range.
 */
package quarivia.core.space.backend.metadata.repository

import com.quarivia.objectstore.ObjectStore
import quarivia.core.logging.PicologLogger
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.objectstore.ObjectType
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.AlreadyExistsException

class ObjectStoreMetadataRepository(
    private val objectStore: ObjectStore
) : MetadataRepository {
    private val log = PicologLogger.create("quarivia.core.space.backend.metadata.repository.ObjectStoreMetadataRepository")
    private val objectLocator: ObjectLocator = ObjectLocator()
    /**
     * Directories go in before files, one at a time; an AlreadyExistsException stops the batch and
     * leaves earlier objects in place.
     */
    override suspend fun batchInsert(batchInsert: MetadataBatchInsert) {
        log.debug("Batch inserting ${batchInsert.directories.size} directories and ${batchInsert.files.size} files (space: ${batchInsert.spaceId})")
        batchInsert.directories.map {
            insertDirectory(batchInsert.spaceId, it)
        }
        batchInsert.files.map {
            insertFile(batchInsert.spaceId, it)
        }
    }

    /**
     * Only metadata objects are removed; hashes stay in their commit index, and lookups skip them
     * because loadDirectoryOrNull then returns null.
     */
    override suspend fun batchDelete(spaceId: Int, directories: List<String>, files: List<String>) {
        directories.forEach {
            deleteDirectory(spaceId, it)
        }
        files.forEach {
            deleteFile(spaceId, it)
        }
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        log.debug("Deleting all metadata of space $spaceId")

        // The commit index lives under the directory path, so it is removed here too.
        objectStore.deleteRecursive("${objectLocator.getSpacePrefix(spaceId)}${ObjectType.DIRECTORY.path}/")
        objectStore.deleteRecursive("${objectLocator.getSpacePrefix(spaceId)}${ObjectType.FILE.path}/")
    }

    override suspend fun loadDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? {
        val key = objectLocator.getDirKey(spaceId, hash)

        val obj = objectStore.getObjectAsByteArrayOrNull(key);

        return obj?.decodeToString()?.let { DirectoryMetadata.fromJson(it) }
    }

    override suspend fun loadFileOrNull(spaceId: Int, hash: String): FileMetadata? {
        val key = objectLocator.getFileKey(spaceId, hash)

        val obj = objectStore.getObjectAsByteArrayOrNull(key);

        return obj?.decodeToString()?.let { FileMetadata.fromJson(it) }
    }

    override suspend fun findByCommitIdCombined(
        spaceId: Int,
        fromCommitId: Int,
        toCommitId: Int,
        continuationToken: String?,
        limit: Int
    ): List<Pair<String, Any>> {
        // The end is exclusive: from 3 to 6 reads the indexes of commits 3, 4 and 5.
        val commitIdRange: IntRange = fromCommitId..<toCommitId

        // TODO: Make parallel, concurrent and/or return some List object that is lazy and returns data from multiple requests under the hood
        val dirHashes = commitIdRange.flatMap {
            val key = getDirCommitIndexKey(spaceId, it)
            val content = objectStore.getObjectAsByteArrayOrNull(key)?.decodeToString()

            // A missing index object means no directories for that commit, giving an empty list.
            return@flatMap content?.split(",") ?: listOf()
        }

        val dirsUnfiltered = dirHashes.mapNotNull { loadDirectoryOrNull(spaceId, it) }
        val fileHashes = dirsUnfiltered.flatMap {
            it.files
        }

        // Hashes not above the token in string order are dropped, then sorting and distinct run
        // before loading, so take(limit) keeps the smallest hashes whose commit is in range.
        val files = fileHashes
            .filter { ch -> continuationToken?.let { token -> ch > token } ?: true }
            .sortedBy { it }
            .distinct()
            .map { h -> loadFile(spaceId, h) }
            .filter { f -> f.commitId in commitIdRange }
            .take(limit)
            .map { f -> Pair(f.hash, f) }

        // Directories are filtered only by the token; the index already ties them to the range.
        val dirs = dirsUnfiltered
            .filter { ch -> continuationToken?.let { token -> ch.hash > token } ?: true }
            .map { f -> Pair(f.hash, f) }

        // With limit 2, directory "b" and files "a" and "c" give "a" and "b"; both filters drop
        // hashes at or below the token, so the last returned hash can serve as the next one.
        return (dirs + files).sortedBy { it.first }.take(limit)
    }

    override suspend fun insertDirectory(spaceId: Int, directoryMetadata: DirectoryMetadata) {
        val key = objectLocator.getDirKey(spaceId, directoryMetadata.hash)

        val data = directoryMetadata.toJson().encodeToByteArray()

        if (objectStore.doesObjectExist(key))
            throw AlreadyExistsException("Directory metadata object ${directoryMetadata.hash} already exists")

        log.debug("Putting directory metadata object ${directoryMetadata.hash}")

        // The index is written before the object, and the existence check above runs first, so a
        // duplicate leaves the index unchanged.
        addDirToIndex(spaceId, directoryMetadata.commitId, directoryMetadata.hash)

        objectStore.putObject(key, data)
    }

    /**
     * Appends by rewriting the whole list: "a1,b2" becomes "a1,b2,c3", and a missing object
     * becomes "c3".
     */
    private suspend fun addDirToIndex(spaceId: Int, commitId: Int, hash: String) {
        val key = getDirCommitIndexKey(spaceId, commitId)
        val oldContent = objectStore.getObjectAsByteArrayOrNull(key)?.decodeToString()
        val newContent = oldContent?.let { "$it,$hash" } ?: hash
        objectStore.putObject(key, newContent.encodeToByteArray())
    }

    private fun getDirCommitIndexKey(spaceId: Int, commitId: Int) =
        "${objectLocator.getSpacePrefix(spaceId)}${ObjectType.DIRECTORY.path}/commit_index/${commitId}"

    override suspend fun insertFile(spaceId: Int, fileMetadata: FileMetadata) {
        val key = objectLocator.getFileKey(spaceId, fileMetadata.hash)

        val data = fileMetadata.toJson().encodeToByteArray()

        if (objectStore.doesObjectExist(key))
            throw AlreadyExistsException("File metadata object ${fileMetadata.hash} already exists")

        log.debug("Putting file metadata object ${fileMetadata.hash}")

        objectStore.putObject(key, data)
    }

    override suspend fun isDataStored(spaceId: Int): Boolean {
        // Any object under the space prefix counts, including commit indexes.
        return objectStore.doAnyObjectsExist(objectLocator.getSpacePrefix(spaceId))
    }

    override suspend fun deleteDirectory(spaceId: Int, hash: String) {
        val key = objectLocator.getDirKey(spaceId, hash)

        log.debug("Deleting directory object $key")

        objectStore.deleteObject(key)
    }

    override suspend fun deleteFile(spaceId: Int, hash: String) {
        val key = objectLocator.getFileKey(spaceId, hash)

        log.debug("Deleting file object $key")

        objectStore.deleteObject(key)
    }
}
