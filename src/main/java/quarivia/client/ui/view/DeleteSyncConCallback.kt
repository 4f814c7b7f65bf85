package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

import quarivia.client.ui.action.RemoveSyncConAction
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * A no-arg callback that closes the delete confirmation dialog and removes the
 * sync connection [sc].
 */
internal class DeleteSyncConCallback(
        private val coroutineScope: CoroutineScope,
        private val dispatcher: Dispatcher,
        private val sc: SyncConnectionState,
        private val confirmDelete: MutableState<SyncConnectionState?>
) : () -> Unit {
    override fun invoke() {
        // The dialog closes at once, before the removal finishes.
        confirmDelete.value = null
        coroutineScope.launch {
            try {
                // A failure is only logged. The connection stays listed because the world state is
                // not changed.
                dispatcher.dispatch(RemoveSyncConAction(sc.syncConnection.id))
            } catch (e: Exception) {
                LoggerFactory.getLogger(javaClass).error("Failed to remove sync connection ${sc.syncConnection.id}", e)
            }
        }
    }
}
