package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.model.DirectoryMetadata

/**
 * @param spaceKey the key of an encrypted space; it never travels, the backend gets it wrapped through the key store
 */
@Serializable
data class CreateSpaceRequest(
    val root: DirectoryMetadata,
    @Transient
    val spaceKey: SpaceKey? = null
)
