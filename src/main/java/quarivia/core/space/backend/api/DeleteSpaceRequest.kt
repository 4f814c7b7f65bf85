/*
 * Serializable request naming the space to delete by its ID.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class DeleteSpaceRequest(
    val spaceId: Int
)
