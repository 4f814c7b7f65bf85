/*
 * Keeps the last known sync state of each file (metadata hash, content hash and file attributes)
 * as rows in FileStateTable, scoped to one sync connection. Every public method splits its path
 * into directory and filename with parsePath, because rows are keyed on those two columns rather
 * than on the whole path. Each operation runs inside db.transaction, and rows read back are turned
 * into FileState by toFileState. insertOrUpdate works as an upsert: it first tries an insert that
 * is ignored on conflict, then updates the existing row.
 */
package quarivia.sync.filestate

import org.jetbrains.exposed.sql.LikePattern
import org.jetbrains.exposed.sql.ResultRow
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.SqlExpressionBuilder.like
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.or
import org.jetbrains.exposed.sql.selectAll
import org.jetbrains.exposed.sql.update

import quarivia.context.Database
import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/**
 * Every query and change filters on the syncConnectionId given here, so several connections can
 * share one table without seeing each other's rows.
 */
class RdsFileStateStore(
    val db: Database,
    private val syncConnectionId: Int
): FileStateStore {

    /**
     * Removes the row for this path if one exists; a path with no row deletes nothing and raises
     * no error.
     */
    override fun delete(path: String) {
        val (directory, filename) = parsePath(path)
        db.transaction {
            FileStateTable.deleteWhere {
                // The qualified this is required because the table is the receiver inside
                // deleteWhere, so a bare syncConnectionId would name the column and compare it
                // with itself.
                FileStateTable.syncConnectionId eq this@RdsFileStateStore.syncConnectionId and
                        (FileStateTable.directory eq directory) and
                        (FileStateTable.filename eq filename)
            }
        }
    }

    /**
     * Clears the state of every file for this connection only; rows of other connections stay.
     */
    override fun deleteAll(): Unit = db.transaction {
        FileStateTable.deleteWhere {
            FileStateTable.syncConnectionId eq this@RdsFileStateStore.syncConnectionId
        }
    }

    override fun find(path: String): FileState? {
        val (directory, filename) = parsePath(path)
        return db.transaction {
            return@transaction FileStateTable
                    .selectAll()
                    .where {
                        FileStateTable.syncConnectionId eq syncConnectionId and
                                (FileStateTable.directory eq directory) and
                                (FileStateTable.filename eq filename)
                    }
                    .firstOrNull()?.toFileState()
        }
    }

    /**
     * With deep false, only files directly in dirPath match. With deep true, files in any
     * subdirectory match too, so "docs" matches the directories "docs" and "docs/img" but not
     * "docsx". The literal pattern stops % or _ in a directory name from acting as wildcards, and
     * for the root "" the pattern is just %, which matches every directory.
     */
    override fun findFilesByDirectory(dirPath: String, deep: Boolean): List<FileState> {
        // called in the transaction, which the literal pattern needs
        fun directoryCondition() = if (deep) {
            (FileStateTable.directory eq dirPath) or (FileStateTable.directory like LikePattern.ofLiteral(if (dirPath == "") "" else "$dirPath/") + "%")
        } else {
            FileStateTable.directory eq dirPath
        }

        return db.transaction {
            return@transaction FileStateTable
                .selectAll()
                .where {
                    FileStateTable
                        .syncConnectionId eq syncConnectionId and
                        directoryCondition()
                }
                .map { it.toFileState() }
        }
    }

    /**
     * Only directories that directly hold at least one file row appear, each once. A directory
     * that holds only subdirectories is absent.
     */
    override fun findAllDirectories(): List<String> = db.transaction {
        return@transaction FileStateTable
            .select(FileStateTable.directory)
            .where(FileStateTable.syncConnectionId eq syncConnectionId)
            .withDistinct()
            .map {
                it[FileStateTable.directory]
            }
    }

    override fun insertOrUpdate(
        path: String,
        fileHash: String,
        contentHash: String,
        fileAttributes: FileAttributes
    ) {
        val (directory, filename) = parsePath(path)
        db.transaction {

            val inserted = insertIgnore(
                syncConnectionId = syncConnectionId,
                path = path,
                metadata = fileHash,
                contentHash = contentHash,
                fileAttributes = fileAttributes,
            )
            // A false result means the database skipped the insert because the row was already
            // there, so the existing row gets the new hashes and attributes while its key columns
            // stay unchanged.
            if (!inserted) {
                FileStateTable.update(
                    {
                        (FileStateTable.syncConnectionId eq syncConnectionId) and (FileStateTable.directory eq directory) and (FileStateTable.filename eq filename)
                    }
                ) {
                    it[metadata] = fileHash
                    // Qualified because the contentHash parameter shadows the table column inside
                    // this lambda.
                    it[FileStateTable.contentHash] = contentHash
                    it[executable] = fileAttributes.executable
                    it[lastModifiedTime] = fileAttributes.lastModifiedTime
                    it[FileStateTable.size] = fileAttributes.size
                    it[writable] = fileAttributes.writable
                }
            }
        }
    }

    // Returns true when a new row was inserted, false when one already existed.
    private fun insertIgnore(
        syncConnectionId: Int,
        path: String,
        metadata: String,
        contentHash: String,
        fileAttributes: FileAttributes,
    ): Boolean {
        val (directory, filename) = parsePath(path)
        // insertedCount is 0 when the database ignored the insert, which is what turns this into
        // the Boolean result.
        return FileStateTable.insertIgnore {
            it[FileStateTable.syncConnectionId] = syncConnectionId
            it[FileStateTable.directory] = directory
            it[FileStateTable.filename] = filename
            it[FileStateTable.metadata] = metadata
            it[FileStateTable.contentHash] = contentHash
            it[FileStateTable.executable] = fileAttributes.executable
            it[FileStateTable.lastModifiedTime] = fileAttributes.lastModifiedTime
            it[FileStateTable.size] = fileAttributes.size
            it[FileStateTable.writable] = fileAttributes.writable
        }.insertedCount > 0
    }

    /**
     * Splits the path at its last slash: "a/b/c.txt" gives ("a/b", "c.txt") and "a/" gives ("a",
     * ""). "c.txt" gives ("", "c.txt"), since lastIndexOf returns -1 and the substring then starts
     * at 0.
     */
    private fun parsePath(path: String): Pair<String, String> {
        val lastSlashIndex = path.lastIndexOf("/")
        val directory: String = if (lastSlashIndex != -1) {
            path.substring(0, lastSlashIndex)
        } else {
            ""
        }

        val filename = path.substring(lastSlashIndex + 1)

        return Pair(directory, filename)
    }

    /**
     * Rebuilds FileState from one row, gathering the four attribute columns back into a
     * FileAttributes.
     */
    private fun ResultRow.toFileState(): FileState {
        return FileState(
            syncConnectionId = this[FileStateTable.syncConnectionId],
            directory = this[FileStateTable.directory],
            filename = this[FileStateTable.filename],
            metadata = this[FileStateTable.metadata],
            contentHash = this[FileStateTable.contentHash],
            attributes = FileAttributes(
                lastModifiedTime = this[FileStateTable.lastModifiedTime],
                size = this[FileStateTable.size],
                executable = this[FileStateTable.executable],
                writable = this[FileStateTable.writable],
            )
        )
    }
}
