/*
 * Lists the reasons a sync conflict can arise for a path.
 */
package quarivia.sync.conflict

enum class ConflictReason {
    REMOTE_CHANGE,
    CHANGE_NOT_ALLOWED
}
