/*
 * Logs a user in with email and password, then stores the returned session and loads the user's
 * data. It then picks the first screen based on whether any sync connections are in the state. If
 * login throws, no session is stored and no state changes.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

data class LoginAction(private val email: String, private val password: String): UiAction {

    override suspend fun execute(appContext: AppContext, dispatchUpdate: (actionName: String?, updater: (WorldState) -> WorldState) -> Unit) {
        val session = appContext.userManagement.login(email, password)

        appContext.sessionStore.setSession(session)

        // Awaited before the screen switch, so its updates are dispatched first.
        LoadUserDataAction().execute(appContext, dispatchUpdate)

        // switch to initial screen
        dispatchUpdate(this.toString()) { state ->
            state.copy(
                activeScreen = if (state.syncConnections.isEmpty()) ActiveScreen.ADD_SYNC_CON else ActiveScreen.LIST_SYNC_CONS
            )
        }
    }

    // keeps the password out of the action name
    override fun toString(): String = "LoginAction(email=$email, password=***)"

}
