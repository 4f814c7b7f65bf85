/*
 * Permission-denied error that carries a machine-readable reason code. The secondary constructors
 * build the details text from that code and the hash of the denied directory or file.
 */
package quarivia.core.space.backend.authorizer

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.PermissionDeniedException

class MetadataPermissionDeniedException(
    val reasonCode: String,
    details: String,
    override val cause: Exception? = null
) : PermissionDeniedException(details, cause) {
    constructor(reasonCode: String, dir: DirectoryMetadata) :
        this(reasonCode, "$reasonCode on directory ${dir.hash}")

    constructor(reasonCode: String, file: FileMetadata) :
        this(reasonCode, "$reasonCode on file ${file.hash}")
}
