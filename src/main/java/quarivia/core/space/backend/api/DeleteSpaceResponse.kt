/*
 * Serializable response with no fields, returned for a space deletion.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

@Serializable
class DeleteSpaceResponse
