package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable

/**
 * @param fromCommitId first commit to load (inclusive)
 * @param toCommitId end of the range (exclusive); null loads up to the current root
 */
@Serializable
data class LoadMetadataByCommitRequest(
    val spaceId: Int,
    val fromCommitId: Int,
    val toCommitId: Int? = null,
    val continuationToken: String? = null
)
