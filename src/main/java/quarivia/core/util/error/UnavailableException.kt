/*
 * Fixes StandardException's code to UNAVAILABLE and forwards details, cause and date, leaving
 * fineCode null.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The date defaults to when the exception is constructed, not when it is thrown.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
open class UnavailableException(
    details: String? = null,
    override val cause: Exception? = null,
    date: Instant = Clock.System.now()
) : StandardException(StandardErrorCode.UNAVAILABLE, date, details, cause = cause)
