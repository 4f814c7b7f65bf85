package quarivia.core.util.error

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * A convenient exception that can wrap other generic exceptions.
 * Allows client to check on standardized codes and handle them.
 *
 * The [errorCode] is the basic category; the [fineCode] is a more specific category
 * that a service uses to communicate in more fine grained detail. [details] is any extra information.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
open class StandardException(
    val errorCode: StandardErrorCode,
    open val date: Instant = Clock.System.now(),
    val details: String? = null,
    val fineCode: String? = null,
    override val cause: Exception? = null
) : RuntimeException("$errorCode (date: $date, details: $details, cause: ${cause?.message})", cause)
