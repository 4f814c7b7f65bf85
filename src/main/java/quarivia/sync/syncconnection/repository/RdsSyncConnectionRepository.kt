/*
 * Keeps sync connections in a database through SyncConnectionEntity. Each public method does its
 * work inside db.suspendedTransaction and returns plain SyncConnection values built by the
 * companion toSyncConnection extension. Local directories are always stored as absolute path
 * strings, so inserts, lookups and updates all work on the absolute form. Lookups by id go through
 * loadEntity, which turns a missing row into NotFoundException.
 */
package quarivia.sync.syncconnection.repository

import java.nio.file.Path
import java.nio.file.Paths
import quarivia.context.Database
import quarivia.core.util.error.NotFoundException
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionEntity

class RdsSyncConnectionRepository(
    val db: Database
) : SyncConnectionRepository {

    override suspend fun insert(
        localDir: Path,
        spaceDir: String,
        selection: String,
        spaceId: Int
    ): SyncConnection {
        // Making the path absolute first means a relative path and its absolute form count as the
        // same connection in the duplicate check.
        val localPathAbs = localDir.toAbsolutePath()
        return db.suspendedTransaction {
            val existingConnection = SyncConnectionEntity.find(localPathAbs.toString())
            // A duplicate local path fails with IllegalArgumentException before any row is
            // created.
            require(existingConnection == null) { "A sync connection for local path '$localPathAbs' already exists" }
            SyncConnectionEntity.new {
                this.localDir = localPathAbs.toAbsolutePath().toString()
                this.spaceId = spaceId
                this.spaceDir = spaceDir
                // A new connection starts with no sync position and is enabled.
                this.syncPosition = null
                this.selection = selection
                this.enabled = true
            }.toSyncConnection()
        }
    }

    /**
     * An unknown id raises NotFoundException rather than being silently ignored.
     */
    override suspend fun delete(syncConId: Int) {
        db.suspendedTransaction {
            loadEntity(syncConId)
                .delete()
        }
    }

    override suspend fun list(): List<SyncConnection> =
        db.suspendedTransaction {
            SyncConnectionEntity
                .all()
                .map { it.toSyncConnection() }
        }

    override suspend fun load(syncConId: Int): SyncConnection {
        return db.suspendedTransaction {
            loadEntity(syncConId).toSyncConnection()
        }
    }

    /**
     * The path is made absolute before matching, so it compares against the form written by insert
     * and update; returns null when no row matches.
     */
    override suspend fun findByLocalDirOrNull(localDir: Path): SyncConnection? =
        db.suspendedTransaction {
            SyncConnectionEntity
                .find(localDir.toAbsolutePath().toString())
                ?.toSyncConnection()
        }

    /**
     * A null argument leaves its field unchanged, e.g. update(5, enabled = false) changes only the
     * enabled flag of connection 5.
     */
    override suspend fun update(
        syncConId: Int,
        enabled: Boolean?,
        localDir: Path?,
        selection: String?,
    ): SyncConnection =
        db.suspendedTransaction {
            loadEntity(syncConId).apply {
                if (enabled != null) this.enabled = enabled
                if (localDir != null) this.localDir = localDir.toAbsolutePath().toString()
                if (selection != null) this.selection = selection
            }.toSyncConnection()
        }

    private fun loadEntity(syncConId: Int): SyncConnectionEntity =
        loadEntityOrNull(syncConId) ?: throw NotFoundException("Sync connection $syncConId not found")

    private fun loadEntityOrNull(syncConId: Int): SyncConnectionEntity? =
        SyncConnectionEntity.findById(syncConId)


    companion object {
        // Turns the stored path string back into a Path and the entity id into its raw Int;
        // syncPosition is not copied into the result.
        fun SyncConnectionEntity.toSyncConnection(): SyncConnection =
            SyncConnection(
                id = id.value,
                spaceId = spaceId,
                spaceDir = spaceDir,
                localDir = Paths.get(localDir),
                selection = selection,
                enabled = enabled,
            )
    }
}
