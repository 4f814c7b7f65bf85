package quarivia.client.ui.state

// If set to LOGIN, that will overrule desired app state.
enum class ActiveScreen {
    // For example, if the app should be logged out, setting the active screen to LOGIN
    // would achieve that. NONE means the desired app state should be used.
    NONE,

    // Show the client html page to the user
    LOGIN,

    // List sync connections
    LIST_SYNC_CONS,

    // Setup a new sync connection hardcoded to a given space
    ADD_SYNC_CON,
}
