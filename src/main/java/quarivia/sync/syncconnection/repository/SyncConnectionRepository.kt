/*
 * Defines the storage contract for sync connections, addressed either by numeric id or by local
 * directory.
 */
package quarivia.sync.syncconnection.repository

import java.nio.file.Path
import quarivia.sync.syncconnection.SyncConnection

interface SyncConnectionRepository {

    suspend fun insert(
        localDir: Path,
        spaceDir: String,
        selection: String,
        spaceId: Int
    ): SyncConnection

    suspend fun delete(syncConId: Int)

    suspend fun list(): List<SyncConnection>

    suspend fun load(syncConId: Int): SyncConnection

    /**
     * Builds the strict lookup on top of findByLocalDirOrNull, turning a null result into
     * IllegalArgumentException, so implementations only supply the nullable version.
     */
    suspend fun findByLocalDir(localDir: Path): SyncConnection =
        requireNotNull(findByLocalDirOrNull(localDir)) { "A sync connection for local path $localDir does not exist" }

    suspend fun findByLocalDirOrNull(localDir: Path): SyncConnection?

    suspend fun update(
        syncConId: Int,
        enabled: Boolean? = null,
        localDir: Path? = null,
        selection: String? = null,
        ): SyncConnection

}
