/*
 * Serializable request giving a space key's bytes as a string, under a space ID and a key ID.
 */
package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class SetSpaceKeyRequest(
    val spaceId: Int,
    val spaceKeyId: Int,
    val bytes: String
)
