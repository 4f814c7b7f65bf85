/*
 * Holds one session token in memory and renews it lazily via the constructor callback when it is
 * missing or near expiry.
 */
package quarivia.idp.session

/**
 * Stores the session token in memory
 *
 * @param refreshSessionToken Callback to refresh/renew the session
 */
class SessionStore(private val refreshSessionToken: suspend () -> SessionToken?) {
    private var currentSession: SessionToken? = null

    fun clearSession() {
        currentSession = null
    }

    fun setSession(sessionToken: SessionToken) {
        currentSession = sessionToken
    }

    suspend fun getSession(): SessionToken {
        return getSessionOrNull() ?: throw IllegalStateException("Unable to resume session - login needed")
    }

    suspend fun getSessionOrNull(): SessionToken? {
        // A null callback result replaces the stored token, so the store ends up empty.
        if (currentSession == null || currentSession!!.isRefreshNeeded()) {
            currentSession = refreshSessionToken()
        }
        return currentSession
    }

    fun isSessionAvailable(): Boolean {
        // Checks presence only, so an expired token still counts.
        return currentSession != null
    }
}
