package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

import quarivia.client.ui.state.SyncConnectionState

/**
 * A no-arg callback that opens the delete confirmation dialog for [sc].
 */
internal class OpenDeleteDialogCallback(
        private val confirmDelete: MutableState<SyncConnectionState?>,
        private val sc: SyncConnectionState
) : () -> Unit {
    /**
     * A non-null value shows the delete dialog for this connection.
     */
    override fun invoke() {
        confirmDelete.value = sc
    }
}
