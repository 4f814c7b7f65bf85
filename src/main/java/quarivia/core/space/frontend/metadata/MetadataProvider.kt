/*
 * Looks up directory and file metadata by hash within one space; implementations supply only the
 * nullable lookups, and getDirectory and getFile turn their null into MissingMetadataException
 * naming the hash and spaceId.
 */
package quarivia.core.space.frontend.metadata

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface MetadataProvider {
	val spaceId: Int


	suspend fun getDirectory(hash: String): DirectoryMetadata {
		return getDirectoryOrNull(hash) ?: throw MissingMetadataException("Directory $hash not found (space $spaceId)")
	}

	suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata?

	suspend fun getFile(hash: String): FileMetadata {
		return getFileOrNull(hash) ?: throw MissingMetadataException("File $hash not found (space $spaceId)")
	}

	suspend fun getFileOrNull(hash: String): FileMetadata?
}
