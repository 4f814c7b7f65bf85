/*
 * StandardException tagged NOT_FOUND; the date defaults to the current clock time when not given.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

open class NotFoundException(details : String? = null, override val cause : Exception? = null, date : Instant = Clock.System.now())
	: StandardException(StandardErrorCode.NOT_FOUND, date, details, cause = cause)
