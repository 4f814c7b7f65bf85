/*
 * Fixes StandardException's code to UNAUTHENTICATED and forwards details, cause and date, leaving
 * fineCode null.
 */
package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * The date defaults to when the exception is constructed, not when it is thrown.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
open class UnauthenticatedException(
    details: String? = null,
    override val cause: Exception? = null,
    date: Instant = Clock.System.now()
) : StandardException(StandardErrorCode.UNAUTHENTICATED, date, details, cause = cause)
