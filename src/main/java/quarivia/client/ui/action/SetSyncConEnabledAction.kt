package quarivia.client.ui.action

import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

/** Persists [enabled]; the sync engine follows the changed state. */
data class SetSyncConEnabledAction(private val syncConId: Int, private val enabled: Boolean) : UiAction {

    override suspend fun execute(appContext: AppContext, dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit) {
        // Persisted first, and the state then holds the connection the manager returned.
        val syncCon = appContext.syncConnectionManager.modifySyncConnection(syncConId, enabled = enabled)

        dispatchUpdate(this.toString()) { state ->
            state.copy(syncConnections = state.syncConnections.map {
                // Only the matching entry is replaced and its status is kept; the changed list
                // lets the reconciler start or stop the engine.
                if (it.syncConnection.id == syncConId) it.copy(syncConnection = syncCon) else it
            })
        }
    }
}
