/*
 * Serializable payload holding one required success flag, with no default value.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailResponse(
    val success: Boolean,
)
