/*
 * Maps a SYNC_CONNECTION row to mutable fields, exposing the sync window through one position
 * property and a lookup by local directory.
 */
package quarivia.sync.syncconnection

import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID

class SyncConnectionEntity(id : EntityID<Int>) : IntEntity(id) {

    var localDir by SyncConnectionTable.localDir
    var spaceId by SyncConnectionTable.spaceId
    var spaceDir by SyncConnectionTable.spaceDir

    var syncFrom by SyncConnectionTable.syncFrom
    var syncIndex by SyncConnectionTable.syncIndex
    var syncTo by SyncConnectionTable.syncTo

    var selection by SyncConnectionTable.selection
    var enabled by SyncConnectionTable.enabled

    /**
     * Setting it restarts the window: index becomes zero and syncTo is cleared, so no stale end
     * bound remains.
     */
    var syncPosition: String?
        get() = syncFrom
        set(fromHash) {
            syncFrom = fromHash
            syncIndex = 0
            syncTo = null
        }

    companion object : IntEntityClass<SyncConnectionEntity>(SyncConnectionTable) {
        /**
         * Returns the first match only, or null if none.
         */
        fun find(localDir: String): SyncConnectionEntity? {
            return find { SyncConnectionTable.localDir eq localDir }.firstOrNull()
        }
    }
}
