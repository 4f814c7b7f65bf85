/*
 * Log severities from TRACE to ERROR, ranked by declaration order, so reordering the entries
 * changes what isGreaterOrEqualThan returns.
 */
package quarivia.core.logging

enum class LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR;

    fun isGreaterOrEqualThan(other: LogLevel): Boolean = ordinal >= other.ordinal
}
