/*
 * Deletes the cached Space row for one space and returns how many rows were removed, which is 0
 * when nothing was cached.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.and
import org.jetbrains.exposed.sql.deleteWhere

internal class LastFetchedSpaceRemover(
    private val spaceId: Int,
    private val cache: H2MetadataCache,
) : suspend () -> Int {
    /**
     * The qualified this selects the class field, because inside deleteWhere the receiver is the
     * table and a bare spaceId would name the column.
     */
    override suspend fun invoke(): Int =
        MetadataTable.deleteWhere {
            (MetadataTable.spaceId eq this@LastFetchedSpaceRemover.spaceId) and
                (MetadataTable.type eq cache.spaceObjectType)
        }
}
