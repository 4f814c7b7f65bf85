/*
 * Implements ContentManager with empty bodies. Claiming and deleting do nothing and throw nothing,
 * and isContentPersisted reports true for every file, so callers always behave as if the content
 * is stored.
 */
package quarivia.core.space.persistence.content

import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.persistence.MetadataBatchUpdate

class MockContentManager : ContentManager {

    override suspend fun claimContentForFile(
        space: Space,
        file: FileMetadata,
        batchUpdate: MetadataBatchUpdate
    ) {

    }

    override suspend fun deleteAllContent(spaceId: Int) {
    }

    override suspend fun deleteContent(spaceId: Int, files: List<FileMetadata>) {
    }

    override suspend fun isContentPersisted(spaceId: Int, file: FileMetadata): Boolean {
        return true
    }
}
