/*
 * Serializable request pairing the old password hash with the new secret.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPasswordHash: String,
    val newSecret: NewSecret
)
