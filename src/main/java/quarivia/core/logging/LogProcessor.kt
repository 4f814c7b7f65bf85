/*
 * Receives each log event: an optional exception, the level, the logger name, the message, the
 * time and the thread name.
 */
package quarivia.core.logging

import kotlinx.datetime.Instant

interface LogProcessor {
    fun handle(exception: Throwable?, level: LogLevel, loggerName: String,
               renderedMessage: String, timestamp: Instant, thread: String)
}
