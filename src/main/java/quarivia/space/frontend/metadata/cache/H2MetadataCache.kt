package quarivia.space.frontend.metadata.cache

import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteAll
import org.jetbrains.exposed.sql.deleteWhere
import org.jetbrains.exposed.sql.selectAll
import quarivia.context.Database
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Keeps directory and file metadata in MetadataTable, with each row identified by space id, a
 * one-letter type tag and a key; every public operation runs inside this class's transaction
 * helper.
 */
class H2MetadataCache(val db: Database) : MetadataCache {

    internal val log = PicologLogger.create("quarivia.space.frontend.metadata.cache.H2MetadataCache")

    /**
     * The type tags keep directory rows and file rows apart, so one hash can exist as both within
     * a space and each lookup returns only its own kind.
     */
    internal val directoryMetadataType = "D"
    internal val fileMetadataType = "F"

    internal val spaceObjectType = "S"

    override suspend fun clear() {
        transaction {
            MetadataTable.deleteAll()
        }
    }

    override suspend fun deleteAllOfSpace(spaceId: Int) {
        transaction {
            // Removes every row of the given space whatever its type, while rows of other spaces
            // stay.
            MetadataTable.deleteWhere { MetadataTable.spaceId eq spaceId }
        }
    }

    override suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? {
        return transaction {
            // If several rows match, firstOrNull uses only one of them, and with no match the
            // method returns null instead of throwing.
            MetadataTable.selectAll()
                .where {
                    (MetadataTable.spaceId eq spaceId) and
                            (MetadataTable.type eq directoryMetadataType) and
                            (MetadataTable.key eq hash)
                }
                .firstOrNull()
                ?.let {
                    // The column holds raw bytes, which are decoded as UTF-8 text and then parsed
                    // as directory JSON.
                    it[MetadataTable.value].bytes.decodeToString().let { str ->
                        DirectoryMetadata.fromJson(str)
                    }
                }
        }
    }

    override suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata? {
        return transaction {
            MetadataTable.selectAll()
                .where {
                    (MetadataTable.spaceId eq spaceId) and
                            (MetadataTable.type eq fileMetadataType) and
                            (MetadataTable.key eq hash)
                }
                .firstOrNull()
                ?.let {
                    it[MetadataTable.value].bytes.decodeToString().let { str ->
                        FileMetadata.fromJson(str)
                    }
                }
        }
    }

    override suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space? {
        return transaction(LastFetchedSpaceLoader(spaceId, this))
    }

    override suspend fun setLastFetchedSpace(space: Space) {
        // The space is encoded before the transaction opens, so an encoding failure throws without
        // touching the database.
        val stored = Json.encodeToString(Space.serializer(), space)
        transaction(LastFetchedSpaceWriter(space, this, stored))
    }

    override suspend fun removeLastFetchedSpace(spaceId: Int) {
        transaction(LastFetchedSpaceRemover(spaceId, this))
    }

    override suspend fun storeMetadata(
        spaceId: Int,
        dirs: List<DirectoryMetadata>,
        files: List<FileMetadata>
    ) {
        // Directories and files go to a single writer inside one transaction call.
        transaction(MetadataRowsWriter(files, this, dirs, spaceId))
    }

    /**
     * Wraps the block in TransactionBody and passes it with the value 1 to the database's
     * suspended transaction, then returns the block's result unchanged.
     */
    internal suspend fun <T> transaction(func: suspend () -> T): T {
        return db.suspendedTransaction(1, TransactionBody(func))
    }
}
