package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

import quarivia.client.ui.state.SyncConnectionState

/**
 * A no-arg callback that closes the delete confirmation dialog, keeping the
 * sync connection.
 */
internal class CloseDeleteDialogCallback(
        private val confirmDelete: MutableState<SyncConnectionState?>
) : () -> Unit {
    /**
     * Null hides the dialog, which shows only while a connection is set.
     */
    override fun invoke() {
        confirmDelete.value = null
    }
}
