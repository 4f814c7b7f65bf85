package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A no-arg callback that dismisses the error shown on the add-synchronized-connection screen.
 */
internal class DismissAddSyncConErrorCallback(
        private val exception: MutableState<Exception?>
) : () -> Unit {
    /**
     * Clearing the state hides the error row on the next recomposition.
     */
    override fun invoke() {
        dismissAddSyncConError(exception)
    }
}
