package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

/**
 * @param toCommitId the clone holds the state of the space before this commit (exclusive)
 */
@Serializable
data class CloneSpaceRequest(
    val spaceId: Int,
    val toCommitId: Int
)
