package quarivia.idp.session

import quarivia.core.util.error.NotFoundException

/** Gets the [LoginCredentials] currently stored for this system. Users have only one set of credentials to manage. */
interface CredentialsStore<PUBLIC_KEY, PRIVATE_KEY> {
    /** Gets the current login credentials for this user. If no credentials exist,
     * a [NotFoundException] is thrown.
     */
    suspend fun getLoginCredentials(): LoginCredentials<PUBLIC_KEY, PRIVATE_KEY> {
        // Turns the null case into NotFoundException, so an implementer that supplies only
        // getLoginCredentialsOrNull gets both behaviours consistently.
        return getLoginCredentialsOrNull() ?: throw NotFoundException("Credentials missing")
    }

    /**
     * Alternative method that will try to return the credentials, if they exist, or null if they do not exist.
     * Useful for exception-free code paths where we want minimum interruption in a
     * particular control flow.
     */
    suspend fun getLoginCredentialsOrNull(): LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>?

    /**
     * Checks whether the login credentials for this service are already configured.
     * Useful for decisions where the user might want to log in in the near future,
     * but we need to determine one these conditions:
     * - they already have credentials, so we can log in using those.
     * - they do not have credentials, so we need to ask them to onboard.
     */
    suspend fun isLoginConfigured(): Boolean {
        // Loads the full credentials only to test presence, so it costs as much as a read;
        // exceptions from the lookup propagate instead of counting as false.
        return getLoginCredentialsOrNull() != null
    }

    /**
     * Stores the credentials for this service.
     * For subsequent attempts to access the credentials store (using [getLoginCredentials]),
     * the result must include the set of credentials of this type and store them accordingly.
     */
    suspend fun storeLoginCredentials(loginCredentials: LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>)

    /**
     * Clear all login credentials stored by this service. This can be for logout or
     * wiping out persisted session state.
     * After calling this method, [getLoginCredentialsOrNull] must return null.
     */
    fun clearLoginCredentials()
}
