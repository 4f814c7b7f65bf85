/*
 * StandardException tagged INVALID_ARGUMENT, carrying optional details and cause; its date
 * defaults to the current time.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

open class InvalidArgumentException(details : String? = null, override val cause : Exception? = null, date : Instant = Clock.System.now())
	: StandardException(StandardErrorCode.INVALID_ARGUMENT, date, details, cause = cause)
