/*
 * StandardException tagged PERMISSION_DENIED with optional details and cause, timestamped with the
 * current time by default.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

open class PermissionDeniedException(details: String? = null, override val cause : Exception? = null, date : Instant = Clock.System.now())
	: StandardException(StandardErrorCode.PERMISSION_DENIED, date, details, cause = cause)
