package quarivia.core.space.backend.api.error

import quarivia.core.util.error.FailedPreconditionException

/**
 * Thrown on (some) attempts to modify state of the space that had its root directory changed since the state that the
 * change was made in reference to.
 *
 * I.e. being the result of a lack of happen-before synchronization of actions.
 */
class ConcurrentSpaceModificationException(
    fineCode: String,
    val latestRootDirectoryHash: String? = null
) : FailedPreconditionException(latestRootDirectoryHash, fineCode)
