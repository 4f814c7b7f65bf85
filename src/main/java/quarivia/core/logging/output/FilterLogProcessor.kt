/*
 * Wraps another LogProcessor and passes on only events whose level is at least a minimum, dropping
 * the rest.
 */
package quarivia.core.logging.output

import kotlinx.datetime.Instant
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor

internal class FilterLogProcessor(private val base: LogProcessor,
                                  private val getMinLogLevel: () -> LogLevel
): LogProcessor {

    override fun handle(exception: Throwable?, level: LogLevel, loggerName: String,
                        renderedMessage: String, timestamp: Instant, thread: String) {
        // The minimum is read from the supplier for each event, so a changed level takes effect on
        // the next message.
        if (level.isGreaterOrEqualThan(getMinLogLevel())) {
            base.handle(exception, level, loggerName, renderedMessage, timestamp, thread)
        }
    }
}
