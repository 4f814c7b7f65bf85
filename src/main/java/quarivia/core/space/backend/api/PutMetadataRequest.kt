/*
 * Request body for a metadata upload: a space id, the root directory hash the caller expects, and
 * the directory and file metadata lists, encoded to JSON with the default Json configuration.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

@Serializable
data class PutMetadataRequest(
    val spaceId: Int,
    val expectedRootDirectoryHash: String,
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>,
) {
    fun toJson() = Json.Default.encodeToString(this)
}
