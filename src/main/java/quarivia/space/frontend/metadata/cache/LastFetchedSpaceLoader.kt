/*
 * Reads back the cached Space for one space. It takes the first METADATA row with this spaceId and
 * the space object type, decodes the blob as UTF-8 JSON, and returns null when no such row exists.
 */
package quarivia.space.frontend.metadata.cache

import kotlinx.serialization.json.Json
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.selectAll
import quarivia.core.space.backend.api.Space

internal class LastFetchedSpaceLoader(
    private val spaceId: Int,
    private val cache: H2MetadataCache,
) : suspend () -> Space? {
    override suspend fun invoke(): Space? {
        // Exposed runs this query only inside an open transaction.
        val json = MetadataTable
            .selectAll()
            .where { (MetadataTable.spaceId eq spaceId) and (MetadataTable.type eq cache.spaceObjectType) }
            .firstOrNull()
            ?.let { it[MetadataTable.value].bytes.decodeToString() }

        return json?.let { Json.Default.decodeFromString(Space.serializer(), it) }
    }
}
