/*
 * Settles every conflict the same way, using the resolution fixed at construction.
 */
package quarivia.sync.conflict

import quarivia.sync.syncconnection.SyncConnection

class SimpleConflictResolver(private val defaultResolution: ConflictResolution) : ConflictResolver {
    override fun resolveConflict(
        syncConnection: SyncConnection,
        path: String,
        reason: ConflictReason
    ): ConflictResolution {
        // The connection, path and reason are ignored.
        return defaultResolution
    }
}
