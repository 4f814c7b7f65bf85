/*
 * Builds string keys for stored objects. Every space-scoped key starts with getSpacePrefix, and
 * the directory and file helpers go through getSpaceObjectKey, so a change to the prefix moves
 * them all. For example, space 7, FILE, "ab" gives "space/7/file/ab".
 */
package quarivia.core.objectstore

import quarivia.core.space.model.FileMetadata

class ObjectLocator {

    fun getAttestationKey(id: Int): String {
        return "attestation/$id"
    }

    fun getSpacePrefix(spaceId: Int): String {
        return "space/" + spaceId + "/"
    }

    fun getSpaceObjectKey(spaceId: Int, type: ObjectType, id: String): String {
        return getSpacePrefix(spaceId) + type.path + "/" + id
    }

    fun getContentKey(spaceId: Int, file: FileMetadata): String {
        return getSpacePrefix(spaceId) + ObjectType.CONTENT.path + "/" + file.hash + "/" + file.contentHash
    }

    fun getUploadKey(spaceId: Int, keyId: Int?, contentHash: String): String {
        // A null keyId becomes "-" and no type segment is added, so space 3 with no key and hash h
        // gives "space/3/-/h".
        return getSpacePrefix(spaceId) + (keyId ?: "-") + "/" + contentHash
    }

    fun getDirKey(spaceId: Int, hash: String): String {
        return getSpaceObjectKey(spaceId, ObjectType.DIRECTORY, hash)
    }

    fun getFileKey(spaceId: Int, hash: String): String {
        return getSpaceObjectKey(spaceId, ObjectType.FILE, hash)
    }

}
