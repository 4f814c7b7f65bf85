package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.Table

/**
 * spaceId: Int
 * type: String
 * key: String
 * date: Long
 * value: JSON blob
 */
@Suppress("ConstPropertyName")
object MetadataTable : Table(name = "METADATA") {
    val spaceId = integer("SPACE_ID")
    /**
     * Type is limited to a single character.
     */
    val type = varchar("TYPE", 1)
    val key = varchar("KEY", 64)
    val date = long("DATE")
    val value = blob("VALUE")

    /**
     * Each space, type and key triple identifies at most one row.
     */
    override val primaryKey = PrimaryKey(spaceId, type, key, name = "PK_METADATA")
}
