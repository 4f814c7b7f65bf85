/*
 * Serializable request naming one space key by its space ID and key ID.
 */
package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class GetSpaceKeyRequest(
    val spaceId: Int,
    val spaceKeyId: Int
)
