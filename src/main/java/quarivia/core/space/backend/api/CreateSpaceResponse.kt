/*
 * Serializable response holding the newly created space.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSpaceResponse(
    val space: Space
)
