package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.AppState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher

// This is a file to define actions which change the AppState. This way the complexity of the call can be hidden

fun Dispatcher.setActualAppState(actualAppState: AppState)
{
    // The label holds the new value, so each change can be told apart by name.
    updateState("Set actualAppState = $actualAppState") {
        it.copy(actualAppState = actualAppState)
    }
}

fun Dispatcher.setActiveScreen(activeScreen: ActiveScreen)
{
    updateState("Set activeScreen = $activeScreen") {
        it.copy(activeScreen = activeScreen)
    }
}

fun Dispatcher.requestShutdown()
{
    updateState("requestShutdown") {
        // The screen is cleared in the same update, so no screen stays open once shutdown is
        // requested.
        it.copy(activeScreen = ActiveScreen.NONE, desiredAppState = AppState.SHUTDOWN)
    }
}
fun Dispatcher.closeManagementGui()
{
    updateState("closeManagementUi") {
        it.copy(activeScreen = ActiveScreen.NONE)
    }
}
