/*
 * Loads the user's spaces and their checked sync connections, then publishes both into the world
 * state in a single update that also marks the app as online and logged in.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.AppState
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext
import quarivia.core.space.backend.api.Space
import quarivia.sync.syncconnection.SyncConnection

class LoadUserDataAction : UiAction
{
    override suspend fun execute(appContext: AppContext,
                                 dispatchUpdate: (name: String?, callback: (WorldState) -> WorldState) -> Unit)
    {
        val currentSpaces = appContext.spaceFrontendService.listSpaces()

        // Create a first space when the user has none yet
        val spaces: List<Space> = currentSpaces.ifEmpty {
            // With no spaces, exactly one space is created, so the list passed on is never empty.
            listOf(appContext.spaceFrontendService.createSpace(true, true))
        }

        val syncCons = appContext.syncConnectionManager.listAndCheckSyncConnections(spaces)

        dispatchUpdate.invoke(this.toString())
        {
            // Keep the existing state of known sync connections, only replace the connection itself
            val syncConStates = syncCons
                    .map { syncConnection ->
                        val orgScState = it.syncConnections.firstOrNull() { scState ->
                            scState.syncConnection.id == syncConnection.id
                        }
                        // Example: if the state held connections A and B and the check returns B
                        // and C, then B keeps its old state with the new connection object, C gets
                        // a fresh state, and A is dropped.
                        orgScState?.copy(syncConnection = syncConnection) ?: SyncConnectionState(syncConnection)
                    }
            it.copy(
                    account = AccountState(spaces),
                    syncConnections = syncConStates,
                    actualAppState = AppState.ONLINE_LOGGED_IN)
        }
    }
}
