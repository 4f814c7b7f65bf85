/*
 * Links a local directory to a directory in a space, keeping the links in the database through the
 * repository this class delegates to. Creating a link first rejects paths inside an existing one.
 * It then checks or creates the local directory and creates the remote directory if one is named,
 * then inserts the record. Removing or resetting a link clears its file states. Listing deletes
 * links whose space no longer exists.
 */
package quarivia.sync.syncconnection

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import quarivia.context.Database
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.localwatch.LocalPath
import quarivia.sync.syncconnection.repository.RdsSyncConnectionRepository
import quarivia.sync.syncconnection.repository.SyncConnectionRepository

class SyncConnectionManager (val db: Database,
                             val spaceFrontendService: SpaceFrontendService) : SyncConnectionRepository by RdsSyncConnectionRepository(db){

    companion object {
        const val defaultSyncSelection = "+**,-.**,-**/.**,-**/*.tmp"
    }

    private val log = LoggerFactory.getLogger(javaClass)

    suspend fun createSyncConnection(
        localDir: Path,
        spaceDir: String,
        selection: String,
        spaceId: Int
    ): SyncConnection {

        val localPathAbs = localDir.toAbsolutePath()
        log.info("Creating new sync connection for '$localPathAbs' to 'space://$spaceId/$spaceDir'")
        verifyNotNested(localPathAbs)

        if (Files.exists(localPathAbs)) {
            LocalPath.verifyLocalPath(localPathAbs)
            log.debug("Using existing local directory $localPathAbs")
        } else {
            // A missing target can't be verified yet, so its parent is checked instead;
            // createDirectories also creates any missing ancestors.
            val parent = localPathAbs.parent
            LocalPath.verifyLocalPath(parent)
            log.debug("Creating local directory $localPathAbs")
            Files.createDirectories(localPathAbs)
        }

        // Try to create the directory on remote
        if (spaceDir != "") {
            runBlocking {
                val tx = spaceFrontendService.startTransaction(spaceId)
                tx.putDirectory(DirectoryPath.legacy(spaceDir))
            }
        }

        // Passes localDir as given, not localPathAbs.
        val syncCon = insert(localDir, spaceDir, selection, spaceId)
        log.info("Sync connection ${syncCon.id} has been added")
        return syncCon
    }

    suspend fun listAndCheckSyncConnections(): List<SyncConnection> {
        return listAndCheckSyncConnections(spaceFrontendService.listSpaces())
    }

    /**
     * Each stored connection is matched to a space by id. For example, with spaces 3 and 5, a
     * connection on space 7 is removed with its file states and left out of the result.
     */
    suspend fun listAndCheckSyncConnections(spaces: List<Space>) = list().mapNotNull {
        val space = spaces.find { space -> space.id == it.spaceId }
        if (space == null) {
            log.warn("Space '${it.spaceId}' used in sync con ${it.id} not found - deleting sync con")
            removeSyncConnection(it.id)
            null
        } else {
            it
        }
    }

    suspend fun removeSyncConnection(localDir: Path) {
        val path = localDir.toAbsolutePath()
        findByLocalDir(path).let {
            removeSyncConnection(it.id)
        }
    }

    suspend fun removeSyncConnection(syncConId: Int) {
        log.info("Removing sync connection $syncConId")
        delete(syncConId)
        // File states are kept per connection id, so they are deleted after the connection record.
        RdsFileStateStore(db, syncConId).deleteAll()
        log.info("Sync connection has been removed")
    }

    suspend fun modifySyncConnection(syncConId: Int, selection: String? = null, enabled: Boolean? = null, localDir: Path? = null): SyncConnection {

        log.info("Modifying sync connection $syncConId")

        // Only a supplied localDir is verified; a directory that does not exist only logs a
        // warning, and the update still runs.
        localDir?.toAbsolutePath()?.let {
            LocalPath.verifyLocalPath(it)
            if (!Files.exists(it)) {
                log.warn("New local directory $it does not exist - make sure to move the old dir!")
            }
        }

        return update(syncConId, enabled, localDir, selection)
    }

    suspend fun resetSyncConnection(localDir: Path) {

        // Unlike removal by path, localDir is not made absolute before the lookup.
        val syncCon = findByLocalDir(localDir)
        log.info("Resetting sync connection for ${syncCon.localDir} (sync connection ${syncCon.id})")

        RdsFileStateStore(db, syncCon.id).deleteAll()
        // Runs after the file states are cleared, so both are reset.
        db.suspendedTransaction(statement = ResetSyncPositionStatement(syncCon))
        log.info("Reset complete")
    }

    private suspend fun verifyNotNested(localPathAbs: Path) {
        list().forEach {
            // Path.startsWith compares whole name elements, so /data/a2 is not inside /data/a. An
            // equal path matches, which rejects duplicates. Only new-inside-existing is checked,
            // not existing-inside-new.
            if (localPathAbs.startsWith(it.localDir)) {
                throw IllegalArgumentException("Cannot create a sync connection within already synced directory ${it.localDir}")
            }
        }
    }

}
