/*
 * Stores one Space's JSON as its cached row, like an upsert: it first updates the row matching the
 * space id and space object type, and inserts a new row only when that update changed nothing.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.statements.api.ExposedBlob
import org.jetbrains.exposed.sql.update
import quarivia.core.space.backend.api.Space

internal class LastFetchedSpaceWriter(
    private val space: Space,
    private val cache: H2MetadataCache,
    private val json: String,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The update returns the count of changed rows, which picks the branch below; for example,
        // 1 for a space that is already cached skips the insert.
        MetadataTable.update({ (MetadataTable.spaceId eq space.id) and (MetadataTable.type eq cache.spaceObjectType) }) {
            it[value] = ExposedBlob(json.toByteArray())
        }.let { updatedRows ->
            // No existing row for this space, so create one
            if (updatedRows == 0) {
                // insertIgnore skips the insert instead of failing when a row with the same
                // spaceId, type and key already exists.
                MetadataTable.insertIgnore {
                    it[spaceId] = space.id
                    it[type] = cache.spaceObjectType
                    it[key] = ""
                    it[date] = 0L
                    it[value] = ExposedBlob(json.toByteArray())
                }
            }
        }
    }
}
