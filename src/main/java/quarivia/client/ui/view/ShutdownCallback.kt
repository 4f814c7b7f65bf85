package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * A no-arg callback that closes the shutdown confirmation dialog and shuts
 * the app down.
 */
internal class ShutdownCallback(
        private val confirmShutdown: MutableState<Boolean>,
        private val dispatcher: Dispatcher
) : () -> Unit {
    override fun invoke() {
        confirmShutdown.value = false
        dispatcher.requestShutdown()
    }
}
