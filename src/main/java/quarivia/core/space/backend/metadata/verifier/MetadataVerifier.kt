/*
 * Checks directory and file metadata for size, order, hash and key-ID consistency, and rejects it
 * by throwing InvalidMetadataException with a reason code. verifyRootDirectoryChain validates a
 * new root and, if given, its link to the previous root, then relies on the SpaceConfig overload
 * of verifyDirectory. Each SpaceConfig overload runs its salt-only overload before the key-ID
 * rule. The first failing check ends verification.
 */
package quarivia.core.space.backend.metadata.verifier

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.MetadataUtil
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.error.InvalidArgumentException

object MetadataVerifier {

    /**
     * A plaintext date payload must be exactly this many bytes; an encrypted one must be exactly 8
     * + 28 = 36.
     */
    private const val datePayloadSize = 8
    /**
     * Upper bound only: a plaintext name payload may hold up to 255 bytes, an encrypted one up to
     * 283.
     */
    private const val namePayloadMaxSize = 255
    // added to the payload sizes when the payload is encrypted
    private const val encryptionOverhead = 28

    /**
     * Verifies correctness of newRoot relative to the oldRoot root directory. If oldRoot is null, newRoot is
     * assumed to be the very first directory, and both verification of its internal state validity and validity
     * in context of historic change is performed.
     *
     * @param newRoot New Root directory metadata to be verified.
     * @param oldRoot Old Root directory metadata in the local state to compare newRoot against or null.
     */
    fun verifyRootDirectoryChain(newRoot: DirectoryMetadata, oldRoot: DirectoryMetadata?) {
        // Checked first, so the later lines can use newRoot.spaceConfig as non-null.
        if (newRoot.spaceConfig == null) {
            throw InvalidMetadataException("SPACE_CONFIG_MISSING", newRoot)
        }

        verifyDirectory(newRoot, newRoot.spaceConfig)

        if (oldRoot == null) {
            // For a first root, a versioned space must start at commit 0, while an unversioned
            // space may start at any commit ID.
            if (newRoot.spaceConfig.versioned && newRoot.commitId != 0) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", newRoot)
            }
            if (newRoot.ancestor != null) {
                throw InvalidMetadataException("ANCESTOR_PRESENT", newRoot)
            }
        } else {
            // Applies in versioned and unversioned spaces alike: an old commit of 5 only accepts a
            // new commit of 6.
            if (newRoot.commitId != oldRoot.commitId + 1) {
                throw InvalidMetadataException("COMMIT_ID_WRONG", newRoot)
            }
            // The old root must also carry a config, because !! throws NullPointerException rather
            // than InvalidMetadataException; encryption and versioning may not change between
            // roots.
            if (newRoot.spaceConfig.encrypted != oldRoot.spaceConfig!!.encrypted) {
                throw InvalidMetadataException("SPACE_CONFIG_WRONG", newRoot)
            }
            if (newRoot.spaceConfig.versioned != oldRoot.spaceConfig.versioned) {
                throw InvalidMetadataException("SPACE_CONFIG_WRONG", newRoot)
            }
            // The ancestor must equal the old root's hash only in versioned spaces.
            if (oldRoot.spaceConfig.versioned) {
                if (newRoot.ancestor != oldRoot.hash) {
                    throw InvalidMetadataException("ANCESTOR_WRONG", newRoot)
                }
            }
        }
    }

    fun verifyDirectory(dir: DirectoryMetadata, salt: String) {
        // sorted() returns an ascending copy, so equality means the stored order is already
        // ascending; empty lists and equal neighbours pass.
        if (dir.directories != dir.directories.sorted()) {
            throw InvalidMetadataException("DIRECTORIES_SORT_ORDER", dir)
        }
        if (dir.files != dir.files.sorted()) {
            throw InvalidMetadataException("FILES_SORT_ORDER", dir)
        }

        // For encrypted payloads only the sizes are checked; the date and name hashes are not
        // recomputed.
        if (dir.payload.encrypted) {
            if (dir.payload.date.size != datePayloadSize + encryptionOverhead) {
                throw InvalidMetadataException("PAYLOAD_DATE_SIZE", dir)
            }
            if (dir.payload.name.size > namePayloadMaxSize + encryptionOverhead) {
                throw InvalidMetadataException("PAYLOAD_NAME_SIZE", dir)
            }
        } else {
            if (dir.payload.date.size != datePayloadSize) {
                throw InvalidMetadataException("PAYLOAD_DATE_SIZE", dir)
            }
            if (dir.payload.name.size > namePayloadMaxSize) {
                throw InvalidMetadataException("PAYLOAD_NAME_SIZE", dir)
            }
            // Both hashes are recomputed from the plaintext values with the space salt, and any
            // mismatch rejects the directory.
            if (dir.dateHash != MetadataUtil.computeDateHash(salt, dir.date)) {
                throw InvalidMetadataException("DATE_HASH_INCORRECT", dir)
            }
            if (dir.nameHash != MetadataUtil.computeNameHash(salt, dir.name)) {
                throw InvalidMetadataException("NAME_HASH_INCORRECT", dir)
            }
        }
    }

    /**
     * Requires a key ID exactly when the space is encrypted; it does not compare payload.encrypted
     * with spaceConfig.encrypted.
     */
    fun verifyDirectory(dir: DirectoryMetadata, spaceConfig: SpaceConfig) {
        verifyDirectory(dir, spaceConfig.salt)
        if (spaceConfig.encrypted) {
            if (dir.keyId == null) {
                throw InvalidMetadataException("KEY_ID_MISSING", dir)
            }
        } else {
            if (dir.keyId != null) {
                throw InvalidMetadataException("KEY_ID_PRESENT", dir)
            }
        }
    }

    /**
     * Uses the same size and hash rules as the directory overload, but with no sort-order checks.
     */
    fun verifyFile(file: FileMetadata, salt: String) {
        if (file.payload.encrypted) {
            if (file.payload.date.size != datePayloadSize + encryptionOverhead) {
                throw InvalidMetadataException("PAYLOAD_DATE_SIZE", file)
            }
            if (file.payload.name.size > namePayloadMaxSize + encryptionOverhead) {
                throw InvalidMetadataException("PAYLOAD_NAME_SIZE", file)
            }
        } else {
            if (file.payload.date.size != datePayloadSize) {
                throw InvalidMetadataException("PAYLOAD_DATE_SIZE", file)
            }
            if (file.payload.name.size > namePayloadMaxSize) {
                throw InvalidMetadataException("PAYLOAD_NAME_SIZE", file)
            }
            if (file.dateHash != MetadataUtil.computeDateHash(salt, file.date)) {
                throw InvalidMetadataException("DATE_HASH_INCORRECT", file)
            }
            if (file.nameHash != MetadataUtil.computeNameHash(salt, file.name)) {
                throw InvalidMetadataException("NAME_HASH_INCORRECT", file)
            }
        }
    }

    fun verifyFile(file: FileMetadata, spaceConfig: SpaceConfig) {
        verifyFile(file, spaceConfig.salt)
        if (spaceConfig.encrypted) {
            if (file.keyId == null) {
                throw InvalidMetadataException("KEY_ID_MISSING", file)
            }
        } else {
            if (file.keyId != null) {
                throw InvalidMetadataException("KEY_ID_PRESENT", file)
            }
        }
    }

    /**
     * Throws a plain InvalidArgumentException without a reason code; the limit counts the String's
     * UTF-16 chars, while the payload limits count bytes.
     */
    fun validatePathName(name: String) {
        if (name == "") {
            throw InvalidArgumentException("Empty name is not allowed")
        }
        if (name.length > 255) {
            throw InvalidArgumentException("Name is too long")
        }
    }

}
