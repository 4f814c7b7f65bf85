package quarivia.idp.authorizer

/** Constants representing a result of a call to some method in the [Authorizer] interface. */
object AuthorizationResult {
    /** The result indicating success. */
    const val OK = "OK"

    /** The result indicating that the requested operation would exceed the set of permitted operations. */
    const val INSUFFICIENT_ACCESS = "INSUFFICIENT_ACCESS"

    /**
     * The result indicating that this operation is disallowed until the user performs some action
     * in a challenge that will confirm their permission to perform the operation
     */
    const val MFA_REQUIRED = "MFA_REQUIRED"
}
