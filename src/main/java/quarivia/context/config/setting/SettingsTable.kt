/*
 * Defines the SETTING table with an integer id, a name of up to 256 characters and a text value.
 */
package quarivia.context.config.setting

import org.jetbrains.exposed.dao.id.IntIdTable

object SettingsTable : IntIdTable("SETTING") {
    val name = varchar("NAME", 256)
    val value = text("VALUE")
}
