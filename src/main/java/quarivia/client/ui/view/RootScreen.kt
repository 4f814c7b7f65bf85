/*
 * Picks which screen to draw in one Column from the state's active screen, passing each the
 * dispatcher and only the state it needs.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeWindow
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher

@Composable
fun RootScreen(dispatcher: Dispatcher, state: WorldState, window: ComposeWindow) {
    Column {
        when (state.activeScreen) {
            ActiveScreen.LOGIN -> LoginScreen(dispatcher)
            // The add-connection screen gets LIST_SYNC_CONS as its return target only when
            // connections already exist; with an empty list it gets null.
            ActiveScreen.ADD_SYNC_CON -> AddSyncConScreen(
                state.account,
                if (state.syncConnections.isEmpty()) null else ActiveScreen.LIST_SYNC_CONS,
                dispatcher,
                window
            )
            ActiveScreen.LIST_SYNC_CONS -> OverviewScreen(state.syncConnections,state.trayIconWorking,state.actualAppState, dispatcher)
            // NONE draws a plain text line instead of a screen.
            ActiveScreen.NONE -> Text("Closing")
        }
    }
}
