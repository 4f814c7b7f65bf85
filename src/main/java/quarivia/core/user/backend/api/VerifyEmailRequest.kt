/*
 * Serializable payload with email and code; an omitted skip field decodes as false.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(
    val email: String,
    val code: String,
    val skip: Boolean = false,
)
