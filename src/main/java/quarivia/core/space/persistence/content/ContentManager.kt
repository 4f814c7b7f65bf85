/*
 * Declares the suspending operations for file content in a space: claim content for a file during
 * a batch update, delete a space's content entirely or per file, and check whether a file's
 * content is stored.
 */
package quarivia.core.space.persistence.content

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate

interface ContentManager {
    suspend fun claimContentForFile(
        space: Space,
        file: FileMetadata,
        batchUpdate: MetadataBatchUpdate
    )
    suspend fun deleteAllContent(spaceId: Int)
    suspend fun deleteContent(spaceId: Int, files: List<FileMetadata>)
    suspend fun isContentPersisted(spaceId: Int, file: FileMetadata): Boolean
}
