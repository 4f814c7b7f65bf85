package quarivia.client.ui.view

import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * A no-arg callback that opens the add-synchronized-connection screen.
 */
internal class OpenAddSyncConScreenCallback(
        private val dispatcher: Dispatcher
) : () -> Unit {
    /**
     * Only switches the active screen; nothing is created until the form is submitted.
     */
    override fun invoke() {
        dispatcher.setActiveScreen(ActiveScreen.ADD_SYNC_CON)
    }
}
