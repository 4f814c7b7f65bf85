/*
 * StandardException tagged FAILED_PRECONDITION that also forwards an optional fineCode to the
 * base, timestamped now by default.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

open class FailedPreconditionException(details: String? = null, fineCode: String? = null, override val cause : Exception? = null, date : Instant = Clock.System.now())
	: StandardException(StandardErrorCode.FAILED_PRECONDITION, date, details, fineCode, cause)
