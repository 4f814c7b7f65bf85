package quarivia.client.ui.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

import quarivia.client.ui.action.SetSyncConEnabledAction
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * A `(Boolean) -> Unit` callback for when the user switches
 * a sync connection on or off.
 */
internal class SetSyncConEnabledCallback(
        private val coroutineScope: CoroutineScope,
        private val dispatcher: Dispatcher,
        private val sc: SyncConnectionState
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        coroutineScope.launch {
            try {
                dispatcher.dispatch(SetSyncConEnabledAction(sc.syncConnection.id, enabled))
            } catch (e: Exception) {
                LoggerFactory.getLogger(javaClass).error("Failed to set enabled=$enabled on sync connection ${sc.syncConnection.id}", e)
            }
        }
    }
}
