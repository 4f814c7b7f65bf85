package quarivia.core.space.backend.authorizer

/**
 * Its name is returned as the reason code by authorizer checks.
 */
enum class AuthorizationError {
    /**
     * Gave up reading directories from outside to inside - from top level directory till the one being build.
     * Thus, regardless of the already built directory path, permission on the directory is denied.
     */
    NO_READ_ACCESS
}
