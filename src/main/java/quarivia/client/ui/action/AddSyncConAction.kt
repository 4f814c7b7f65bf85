package quarivia.client.ui.action

import java.nio.file.Path
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

/**
 * The connection is created and stored first, so on failure the state is unchanged and the caller
 * gets the exception.
 */
data class AddSyncConAction(
    private val localDir: Path,
    private val spaceDir: String,
    private val selection: String,
    private val spaceId: Int,
) : UiAction {

    override suspend fun execute(appContext: AppContext, dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit) {
        val syncCon = appContext.syncConnectionManager.createSyncConnection(localDir, spaceDir, selection, spaceId)

        // Switching to the list screen closes the add form.
        dispatchUpdate(this.toString()) { state ->
            state.copy(
                syncConnections = state.syncConnections + SyncConnectionState(syncCon),
                activeScreen = ActiveScreen.LIST_SYNC_CONS
            )
        }
    }
}
