/*
 * Maps per-file sync state to the FILE_STATE table through Exposed.
 */
package quarivia.sync.filestate

import org.jetbrains.exposed.sql.Table

object FileStateTable : Table("FILE_STATE") {
    val syncConnectionId = integer("SYNC_CONNECTION_ID")
    val directory = varchar("DIRECTORY", 4096)
    val filename = varchar("FILENAME", 255)
    /**
     * The executable and writable flags are nullable, so a row may lack them.
     */
    val executable = bool("EXECUTABLE").nullable()
    val lastModifiedTime = long("LAST_MODIFIED_TIME")
    val size = long("SIZE")
    val writable = bool("WRITABLE").nullable()
    /**
     * Metadata and content hash are capped at 64 characters.
     */
    val metadata = varchar("METADATA", 64)
    val contentHash = varchar("CONTENT_HASH", 64)

    /**
     * Allows one row per filename within a directory for each sync connection. Inserting the same
     * triple again breaks the key.
     */
    override val primaryKey = PrimaryKey(syncConnectionId, directory, filename, name = "PK_FILESTATE")
}
