/*
 * Decides how to settle a conflict for a path on a sync connection.
 */
package quarivia.sync.conflict

import quarivia.sync.syncconnection.SyncConnection

interface ConflictResolver {
    fun resolveConflict(syncConnection: SyncConnection, path: String, reason: ConflictReason): ConflictResolution
}
