package quarivia.client.ui.action

import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

/**
 * The order is engine, stored connection, then world state; a failure skips the remaining steps.
 */
data class RemoveSyncConAction(private val syncConId: Int) : UiAction {

    override suspend fun execute(appContext: AppContext, dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit) {
        // stop the engine first, so that it does not write to the deleted connection
        appContext.syncEngineManager.list().find { it.first == syncConId }?.second?.setEnabled(false)

        // If this throws, the connection stays in the world state.
        appContext.syncConnectionManager.removeSyncConnection(syncConId)

        dispatchUpdate(this.toString()) { state ->
            state.copy(syncConnections = state.syncConnections.filter { it.syncConnection.id != syncConId })
        }
    }
}
