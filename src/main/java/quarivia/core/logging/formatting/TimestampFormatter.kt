/*
 * Renders an instant in the system's default time zone as a fixed-width date and time with
 * millisecond precision.
 */
package quarivia.core.logging.formatting

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Formats log timestamps in local time, e.g. `2025-01-31 14:05:09.123`. */
class TimestampFormatter {
    fun convertInstantToString(instant: Instant): String {
        val t = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        // Every field except the year is zero-padded. Milliseconds are truncated from nanoseconds:
        // 5,004,000 ns gives 5, which prints as 005.
        return "${t.year}-${pad(t.monthNumber)}-${pad(t.dayOfMonth)} " +
                "${pad(t.hour)}:${pad(t.minute)}:${pad(t.second)}.${pad(t.nanosecond / 1_000_000, 3)}"
    }

    private fun pad(value: Int, length: Int = 2) = value.toString().padStart(length, '0')
}
