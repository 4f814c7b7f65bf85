/*
 * Declares the storage operations for per-file sync state, with each record addressed by its path.
 */
package quarivia.sync.filestate

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

interface FileStateStore {
    fun findAllDirectories(): List<String>

    fun find(path: String): FileState?

    fun findFilesByDirectory(dirPath: String, deep: Boolean): List<FileState>

    /**
     * Takes the path as one string, while FileState keeps directory and filename apart.
     */
    fun insertOrUpdate(
        path: String,
        fileHash: String,
        contentHash: String,
        fileAttributes: FileAttributes
    )

    fun delete(path: String)

    fun deleteAll()
}
