package quarivia.client.ui.state

/**
 * trayIconWorking defaults to true, so callers may omit it.
 */
data class WorldState(
    val account: AccountState,
    val syncConnections: List<SyncConnectionState>,
    
    // Active screen
    val activeScreen: ActiveScreen,

    // Desired application state
    val desiredAppState: AppState,
    
    // Actual application state
    val actualAppState: AppState,
    
    val trayIconWorking: Boolean = true

) {
    
    companion object {
        /**
         * Dummy world state without sync connections
         */
        fun dummy(): WorldState =
            WorldState(
                AccountState.dummy(), emptyList(),
                ActiveScreen.LIST_SYNC_CONS,
                AppState.ONLINE_LOGGED_IN,
                AppState.ONLINE_LOGGED_IN,
            )
    }
}
