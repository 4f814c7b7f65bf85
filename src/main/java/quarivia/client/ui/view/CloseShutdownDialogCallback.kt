package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A no-arg callback that closes the shutdown confirmation dialog without
 * shutting down.
 */
internal class CloseShutdownDialogCallback(
        private val confirmShutdown: MutableState<Boolean>
) : () -> Unit {
    /**
     * False hides the dialog without requesting a shutdown.
     */
    override fun invoke() {
        confirmShutdown.value = false
    }
}
