/*
 * Formats each log event as one text line and prints it through picologIntegration.consolePrintln.
 * handle passes the event to renderMessage, which joins a formatted timestamp, the level, an
 * optional bracketed thread and a shortened logger name; the exception argument is not printed.
 */
package quarivia.core.logging.output

import kotlinx.datetime.Instant
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor
import quarivia.core.logging.formatting.TimestampFormatter
import quarivia.picologIntegration

internal class ConsoleLogProcessor: LogProcessor {
    private val timestampFormatter = TimestampFormatter()

    override fun handle(exception: Throwable?, level: LogLevel, loggerName: String,
                        renderedMessage: String, timestamp: Instant, thread: String) {
        val output = renderMessage(level, loggerName, renderedMessage, timestamp, thread)
        picologIntegration.consolePrintln(output)
    }

    fun renderMessage(level: LogLevel, loggerName: String, renderedMessage: String,
                      timestamp: Instant, thread: String): String {
        val date = timestampFormatter.convertInstantToString(timestamp)
        val logger = shortLoggerName(loggerName)
        // With thread "main" the line reads "<date> <level> [main] <logger> - <message>", and a
        // blank thread drops the bracket part together with its trailing space.
        return "${date} ${level} ${if (thread.isBlank()) {""} else {"[$thread] "}}${logger} - $renderedMessage"
    }

    private fun shortLoggerName(name: String): String {
        val components = name.split(".")
        var result = ""
        // Every segment except the last is cut to its first character, so "com.example.Service"
        // becomes "c.e.Service".
        components.forEachIndexed{ i, entry ->
            if (i != components.size - 1) {
                result += entry[0]
                result += '.'
            } else {
                result += entry
            }
        }

        return result
    }
}
