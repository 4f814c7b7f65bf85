package quarivia.idp.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Implements an authorizer that allows all user operations.
 * Useful for testing purposes, manually-driven or demo use cases.
 *
 * Remember: A user can create anything and attempt to access anything on their local device;
 * it is all relative what access they actually have when using a process on the device to access
 * external resources. Therefore, if we trust ourselves on having the right to edit and access our own local files,
 * then everything is simply allowed for us.
 */
class FullAccessAuthorizer : Authorizer {
    /**
     * Every request method returns OK without reading its arguments, so INSUFFICIENT_ACCESS and
     * MFA_REQUIRED never arise here.
     */
    override fun requestDirectoryReadAccess(dir: DirectoryMetadata): String {
        return AuthorizationResult.OK
    }

    override fun requestDirectoryWriteAccess(dir: DirectoryMetadata): String {
        return AuthorizationResult.OK
    }

    override fun requestFileReadAccess(file: FileMetadata, parent: DirectoryMetadata): String {
        return AuthorizationResult.OK
    }

    override fun requestFileWriteAccess(file: FileMetadata, parent: DirectoryMetadata): String {
        return AuthorizationResult.OK
    }

    /**
     * Returns true regardless of parentDirectories, even for an empty list or parents that were
     * never persisted.
     */
    override fun isDirectoryPersistenceAllowed(
        dir: DirectoryMetadata,
        parentDirectories: List<DirectoryMetadata>
    ): Boolean {
        return true
    }

    /**
     * As with directories, file creation is allowed under any parent chain.
     */
    override fun isFilePersistenceAllowed(file: FileMetadata, parentDirectories: List<DirectoryMetadata>): Boolean {
        return true
    }
}
