/*
 * Serializable response carrying the requested space key's bytes as a string.
 */
package quarivia.core.keystore.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class GetSpaceKeyResponse(
    val bytes: String
)
