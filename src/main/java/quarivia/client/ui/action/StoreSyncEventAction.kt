/*
 * Records a sync engine event on the sync connection whose id matches in the world state. A
 * completion event is not stored. Instead, the currently shown event stays, and a coroutine in the
 * given scope clears it after 4000 ms. The reset clears only the event captured when the
 * completion arrived, so a newer event that replaced it in the meantime stays visible.
 */
package quarivia.client.ui.action

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent

data class StoreSyncEventAction(private val syncEvent: SyncEngineEvent, private val syncConId: Int, private val coroutineScope: CoroutineScope): UiAction {

    override suspend fun execute(
        appContext: AppContext,
        dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit,
    ) {
        dispatchUpdate(this.toString()) {
            // Only the connection whose id equals syncConId is replaced; if none matches, the list
            // keeps its old entries.
            it.copy(syncConnections = it.syncConnections.map { syncConState ->
                if (syncConState.syncConnection.id == syncConId)
                    mutateSyncConState(syncConState, dispatchUpdate)
                else
                    syncConState
            })
        }
    }

    private fun mutateSyncConState(
        oldState: SyncConnectionState,
        dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit
    ): SyncConnectionState {

        return when (syncEvent.action) {
            SyncEngineAction.SYNC_COMPLETED -> {
                // Requires an event to be shown already; the reset is launched inside the updater,
                // so it is scheduled whenever that updater runs.
                scheduledReset(oldState.currentSyncEvent!!, dispatchUpdate)
                oldState
            }
            else -> oldState.copy(currentSyncEvent = syncEvent)
        }

    }

    // clears the shown event after a delay, unless a newer event replaced it meanwhile
    private fun scheduledReset(
        newSyncEvent: SyncEngineEvent,
        dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit
    ) {
        coroutineScope.launch(context = CoroutineName("currentEvent-reset")) {
            delay(4000)
            dispatchUpdate("Reset sync event") { state ->
                state.copy(syncConnections = state.syncConnections.map { syncConState ->
                    if (syncConState.syncConnection.id == syncConId) {
                        // Matches only the event captured at scheduling time; any later event
                        // turns this reset into a no-op.
                        if (syncConState.currentSyncEvent == newSyncEvent)
                            syncConState.copy(currentSyncEvent = null)
                        else
                            syncConState
                    } else {
                        syncConState
                    }
                })
            }
        }
    }

}
