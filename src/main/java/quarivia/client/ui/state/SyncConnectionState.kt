/*
 * Pairs a sync connection with its latest sync engine event and turns them into a one-line status
 * text. A disabled connection always reads Disabled; otherwise the event's action picks the
 * wording, filled in with param1 and, for moves, param2.
 */
package quarivia.client.ui.state

import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent
import quarivia.sync.syncconnection.SyncConnection

data class SyncConnectionState(
    val syncConnection: SyncConnection,
    val currentSyncEvent: SyncEngineEvent? = null,
) {
    /**
     * Computed on each read; a null event, or any action not matched below, yields Idle.
     */
    val status: String
        get() = 
            if(!syncConnection.enabled) {
                "Disabled"
            } else {
                // Reaching a non-else branch means the action, and so the event, is non-null,
                // which keeps the !! below from throwing.
                when (currentSyncEvent?.action) {
                    SyncEngineAction.DOWNLOAD_START ->
                        "Downloading ${currentSyncEvent!!.param1}"

                    SyncEngineAction.DOWNLOAD_DONE ->
                        "Downloaded ${currentSyncEvent!!.param1}"

                    SyncEngineAction.UPLOAD_START ->
                        "Uploading ${currentSyncEvent!!.param1}"

                    SyncEngineAction.UPLOAD_DONE ->
                        "Uploaded ${currentSyncEvent!!.param1}"

                    SyncEngineAction.UPLOAD_FAILED ->
                        "Upload failed for ${currentSyncEvent!!.param1}"

                    SyncEngineAction.MOVED ->
                        "Moved ${currentSyncEvent!!.param1} to ${currentSyncEvent!!.param2}"

                    SyncEngineAction.ERROR ->
                        "Failure (${currentSyncEvent!!.param1})"

                    SyncEngineAction.SYNC_START ->
                        "Syncing"

                    else ->
                        "Idle"
                }
            }
    
}
