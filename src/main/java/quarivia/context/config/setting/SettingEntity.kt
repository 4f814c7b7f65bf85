/*
 * Maps rows of SettingsTable to Exposed DAO entities and adds name-keyed lookup and upsert. store
 * calls find first, so both need an open Exposed transaction.
 */
package quarivia.context.config.setting

import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq

class SettingEntity(id: EntityID<Int>) : IntEntity(id) {
    var name by SettingsTable.name
    var value by SettingsTable.value

    companion object : IntEntityClass<SettingEntity>(SettingsTable) {
        /**
         * Returns the first row whose name matches, or null if none does. If several rows share a
         * name, only that first one is used.
         */
        fun find(name: String) =
            SettingEntity.find { SettingsTable.name eq name }.firstOrNull()

        fun store(name: String, value: String) {
            val existing = find(name)
            if (existing != null) {
                // Changes the existing row in place, so storing the same name again keeps one row.
                existing.value = value
                return
            }

            SettingEntity.new {
                this.name = name
                this.value = value
            }

        }
    }

}
