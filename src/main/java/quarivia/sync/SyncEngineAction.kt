/*
 * Enumerates the progress and failure kinds a sync engine reports.
 */
package quarivia.sync

enum class SyncEngineAction {
    DOWNLOAD_START,
    DOWNLOAD_DONE,
    MOVED,
    UPLOAD_START,
    UPLOAD_DONE,
    UPLOAD_FAILED,
    SYNC_START, SYNC_COMPLETED,
    ERROR,
}
