package quarivia.sync.syncconnection

import org.jetbrains.exposed.dao.id.IntIdTable

object SyncConnectionTable : IntIdTable("SYNC_CONNECTION") {
    val localDir = text("LOCAL_DIR")
    val spaceId = integer("SPACE_ID")
    val spaceDir = text("SPACE_DIR")

    /**
     * Sync window from syncFrom to syncTo; syncIndex is reset to zero
     * whenever the syncFrom position is set
     */
    val syncFrom = varchar("SYNC_FROM", 64).nullable()
    /**
     * This column has no default, so every insert must set it.
     */
    val syncIndex = integer("SYNC_INDEX")
    /**
     * Reset to null whenever syncFrom is set through syncPosition.
     */
    val syncTo = varchar("SYNC_TO", 64).nullable()

    val selection = text("SELECTION")
    val enabled = bool("ENABLED")
}
