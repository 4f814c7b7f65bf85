/*
 * Holds a space, its directory and file metadata, and a continuation token that may be null, and
 * turns the whole response into a JSON string.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

@Serializable
data class LoadMetadataResponse(
    val space: Space,
    val directories: List<DirectoryMetadata>,
    val files: List<FileMetadata>,
    val continuationToken: String?,
) {
    fun toJson(): String {
        // The default Json settings write a null continuationToken as an explicit null field.
        return Json.encodeToString(serializer(), this)
    }
}
