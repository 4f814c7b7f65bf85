package quarivia.client.ui.state

/**
 * WorldState holds two of these: a desired state and the actual one.
 */
enum class AppState {
    // The app is not running. Sync connections cannot be accessed.
    OFFLINE,

    // There is no stored jwt for this user yet. The app is hence offline.
    LOGIN_NEEDED,

    // Running normal
    ONLINE_LOGGED_IN,

    // User wants to quit the app. Close everything and exit.
    SHUTDOWN,
}
