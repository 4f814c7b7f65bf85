package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A no-arg callback that closes the add-synchronized-connection screen.
 */
internal class AddSyncConScreenAddSyncConScreenClosure1x1x2x1(
        private val exception: MutableState<Exception?>
) : () -> Unit {
    override fun invoke() {
        closeAddSyncConScreen(exception)
    }
}
