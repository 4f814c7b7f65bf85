/*
 * Signals a metadata validation failure with a reason code kept in reasonCode; the message is that
 * code, a space, then the explanation.
 */
package quarivia.core.space.backend.metadata.verifier

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.InvalidArgumentException

class InvalidMetadataException(val reasonCode: String, explanation: String, override val cause: Exception? = null) :
        InvalidArgumentException("${reasonCode} $explanation", cause) {

    /**
     * These constructors build the explanation from the item's hash, giving messages like
     * "KEY_ID_MISSING for file <hash>".
     */
    constructor(reasonCode: String, dir: DirectoryMetadata) : this(reasonCode, "for directory ${dir.hash}")
    constructor(reasonCode: String, file: FileMetadata) : this(reasonCode, "for file ${file.hash}")

}
