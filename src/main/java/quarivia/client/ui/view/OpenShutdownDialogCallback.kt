package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A no-arg callback that opens the shutdown confirmation dialog.
 */
internal class OpenShutdownDialogCallback(
        private val confirmShutdown: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only opens the dialog; shutting down needs its confirm button.
     */
    override fun invoke() {
        confirmShutdown.value = true
    }
}
