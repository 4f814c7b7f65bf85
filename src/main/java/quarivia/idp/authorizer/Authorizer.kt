package quarivia.idp.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

/**
 * Authorizer specifies what kinds of actions a user can perform, checking the current permissions
 * specified against the action requested. Action requests either return a message indicating whether
 * the request is allowed and the reason why it is not.
 *
 * # Important Note!
 *
 * For security purposes, all implementers are responsible for enforcing and checking
 * that any IO operations have been authorized **before they are performed**.
 *
 * The causality of a method call that performs IO or permits IO causes any caller to a method in
 * [quarivia.idp.io.filesystem.FileSystem] must enforce via inductive reasoning that each method
 * call is dependent on a previous call to verify the operation is allowed.
 *
 * This allows us to construct an authorization trail for each IO action in the system,
 * similar to how transactions are viewed and given weight in a trusted blockchain network.
 *
 * The authorizer is the root of this trail. It must first allow the access then we can proceed in performing the operation.
 * This implementation can even possibly be linked to an append-only log or a distributed ledger.
 */
interface Authorizer {
    /**
     * Request that the specified [dir] be allowed for reading by this user.
     */
    fun requestDirectoryReadAccess(dir: DirectoryMetadata): String

    /**
     * Request that the specified [dir] be allowed for writing by this user.
     */
    fun requestDirectoryWriteAccess(dir: DirectoryMetadata): String

    /**
     * Request that the specified [file] living in a [parent] directory
     * be allowed for reading by this user.
     */
    fun requestFileReadAccess(file: FileMetadata, parent: DirectoryMetadata): String

    /**
     * Request that the specified [file] living in a [parent] directory
     * be allowed for writing by this user.
     * The [parent] should be the actual parent of this file.
     */
    fun requestFileWriteAccess(file: FileMetadata, parent: DirectoryMetadata): String

    /**
     * Check whether the creation of this [dir] can be allowed by consulting its list of [parentDirectories]
     * for the permissions on all of its parents.
     * All userPermissions in each of the parents must allow to create this dir. It should also be the case
     * that that parent directory exists in the global persisted directory list -- otherwise, it is not allowed.
     *
     * *Note:*
     * In real hierarchy systems, it may still be possible to create this dir somehow external
     * to the program in a way that violates the "chain of permissions" that we may want to guarantee.
     * If this ever happens, then we must either indicate this directory was created at a time where this
     * permission check would fail, or the state of this filesystem is inconsistent in our view and heals
     * itself, only showing filesystem objects to the user that are within reach of our permission model,
     * updating our local representation of the filesystem when that environmental state changes and
     * recuperating any previous items as they become available again.
     */
    fun isDirectoryPersistenceAllowed(
        dir: DirectoryMetadata,
        parentDirectories: List<DirectoryMetadata>
    ): Boolean

    /**
     * Check whether the creation of this [file] can be allowed by consulting its list of [parentDirectories]
     * for the permissions on all of its parents.
     * All userPermissions in each of the parents must allow to create this file. It should also be the case
     * that that parent directory exists in the global persisted directory list -- otherwise, it is not allowed.
     */
    fun isFilePersistenceAllowed(file: FileMetadata, parentDirectories: List<DirectoryMetadata>): Boolean
}
