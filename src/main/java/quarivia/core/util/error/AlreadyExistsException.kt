/*
 * StandardException tagged ALREADY_EXISTS, timestamped now unless a date is passed, as
 * BadRequestResponse does.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

open class AlreadyExistsException(details : String? = null, override val cause : Exception? = null, date : Instant = Clock.System.now())
	: StandardException(StandardErrorCode.ALREADY_EXISTS, date, details, cause = cause)
