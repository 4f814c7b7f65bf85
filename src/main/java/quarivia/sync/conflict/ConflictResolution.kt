/*
 * Lists the outcomes a resolver can pick for a sync conflict.
 */
package quarivia.sync.conflict

enum class ConflictResolution {
    BACKUP_AND_OVERWRITE_LOCAL,
    OVERWRITE_REMOTE
}
