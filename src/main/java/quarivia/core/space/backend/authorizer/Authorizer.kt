package quarivia.core.space.backend.authorizer

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata

/**
 * Authorizer makes decisions which actions on what are allowed and which are denied.
 *
 * Implementations should decide what they (do not) make decisions upon.
 *
 */
interface Authorizer {
    val userId: Int // TODO: delete

    /**
     * Returns null when reading is allowed, otherwise a reason code; canReadDir treats only null
     * as allowed.
     */
    fun checkDirectoryReadAccess(space: Space, dir: DirectoryMetadata): String?
    fun canReadDir(space: Space, dir: DirectoryMetadata) =
        checkDirectoryReadAccess(space, dir) == null

    fun checkDirectoryWriteAccess(space: Space, dir: DirectoryMetadata, parentDir: DirectoryMetadata?): String?
    fun canWriteDir(space: Space, dir: DirectoryMetadata, parentDir: DirectoryMetadata?) =
        checkDirectoryWriteAccess(space, dir, parentDir) == null

    /**
     * Adding and removing both require write access; a returned reason code becomes the
     * exception's reasonCode.
     */
    fun verifyDirectoryAdd(space: Space, addedDir: DirectoryMetadata, parentDir: DirectoryMetadata?) {
        (checkDirectoryWriteAccess(space, addedDir, parentDir))
            ?.apply { throw MetadataPermissionDeniedException(this, addedDir) }
    }

    fun verifyDirectoryRemove(space: Space, removedDir: DirectoryMetadata, parentDir: DirectoryMetadata) {
        (checkDirectoryWriteAccess(space, removedDir, parentDir))
            ?.apply { throw MetadataPermissionDeniedException(this, removedDir) }
    }

    // TODO: move to the dedicated section
    fun canManageSpace(space: Space): Boolean
}
