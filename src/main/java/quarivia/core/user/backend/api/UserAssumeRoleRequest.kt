/*
 * Serializable request naming a space by its ID for assuming a role.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class UserAssumeRoleRequest(
    val spaceId: Int
)
