/*
 * Contract for UI actions, which do work and report state changes as named updater functions.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

interface UiAction {

    suspend fun execute(
        appContext: AppContext,
        dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit,
    )

}
