/*
 * Allows an action only when the space's userId equals the userId this authorizer was built with;
 * the directory arguments are never consulted.
 */
package quarivia.core.space.backend.authorizer

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

/**
 * Provides read&write permission to owner of the space only.
 */
class UserOwnedSpacesAuthorizer(override val userId: Int) : Authorizer {
    override fun canManageSpace(space: Space) = space.userId == userId

    override fun checkDirectoryReadAccess(space: Space, dir: DirectoryMetadata) =
        if (space.userId != userId) AuthorizationError.NO_READ_ACCESS.name else null

    /**
     * A denial returns the name NO_READ_ACCESS, which verifyDirectoryAdd and verifyDirectoryRemove
     * pass on as the reasonCode of MetadataPermissionDeniedException.
     */
    override fun checkDirectoryWriteAccess(space: Space, dir: DirectoryMetadata, parentDir: DirectoryMetadata?) =
        if (space.userId != userId) AuthorizationError.NO_READ_ACCESS.name else null
}
