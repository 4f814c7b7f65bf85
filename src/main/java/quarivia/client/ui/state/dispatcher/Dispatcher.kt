package quarivia.client.ui.state.dispatcher

import quarivia.client.ui.action.UiAction
import quarivia.client.ui.state.WorldState

/**
 * Screens change the world state only through this interface, so previews can swap it out.
 */
interface Dispatcher {

    /** Applies [updater] to the world state; callable from any thread. */
    fun updateState(actionName: String?, updater: (WorldState) -> WorldState)

    /** Executes [action] in the background and rethrows its failure. */
    suspend fun dispatch(action: UiAction)
}
