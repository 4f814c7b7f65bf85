/*
 * Holds an error as plain serializable fields and rebuilds the matching StandardException subclass
 * from them. Despite its return type, toException never returns normally: it throws the subclass
 * picked by errorCode, with the parsed date, or a plain Exception for an unknown code.
 */
package quarivia.core.util.error

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class BadRequestResponse(val date: String, val errorCode: String, val fineCode : String? = null, val details : String? = null)
{
	fun toJson() = Json.encodeToString(serializer(), this)

	@Throws(Exception::class)
	fun toException() : StandardException
	{
		// errorCode must equal an enum constant name exactly, so matching is case-sensitive.
		when(errorCode)
		{
			StandardErrorCode.INVALID_ARGUMENT.name			-> throw InvalidArgumentException(details, date = parseDate(date))
			StandardErrorCode.PERMISSION_DENIED.name		-> throw PermissionDeniedException(details, date = parseDate(date))
			StandardErrorCode.UNAUTHENTICATED.name			-> throw UnauthenticatedException(details, date = parseDate(date))
			// Only this branch forwards fineCode; the other branches drop it.
			StandardErrorCode.FAILED_PRECONDITION.name		-> throw FailedPreconditionException(details, fineCode, date = parseDate(date))
			StandardErrorCode.NOT_FOUND.name				-> throw NotFoundException(details, date = parseDate(date))
			StandardErrorCode.ALREADY_EXISTS.name			-> throw AlreadyExistsException(details, date = parseDate(date))
			else -> throw Exception("Unsupported error code $errorCode")
		}
	}

	private fun parseDate(str : String): Instant {
		// The date must be an ISO local date-time with no offset and is read as UTC; a malformed
		// string makes parse throw before any error is built.
		return LocalDateTime.parse(str).toInstant(TimeZone.UTC)
	}
}
