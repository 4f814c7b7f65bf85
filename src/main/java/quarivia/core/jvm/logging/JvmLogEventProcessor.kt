package quarivia.core.jvm.logging

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import kotlinx.datetime.Instant
import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor
import quarivia.core.logging.output.ConsoleLogProcessor
import quarivia.core.logging.output.FilterLogProcessor
import quarivia.isDebugMode
import quarivia.picologIntegration

/**
 * Receives the log events of Picolog and (through java.util.logging, which slf4j-jdk14 writes to) of slf4j:
 * full lines into a file under [logDir], and to the console either message-only lines (CLI) or the full format.
 */
class JvmLogEventProcessor(logDir: Path, simplifiedCliOutput: Boolean) : LogProcessor {

    private val logFile = logDir.resolve("quarivia.log")
    private val fileFormat = ConsoleLogProcessor()
    private val minLevel = if (isDebugMode()) LogLevel.DEBUG else LogLevel.INFO

    private val console: LogProcessor = if (simplifiedCliOutput) {
        FilterLogProcessor(object : LogProcessor {
            override fun handle(exception: Throwable?, level: LogLevel, loggerName: String,
                                renderedMessage: String, timestamp: Instant, thread: String) {
                picologIntegration.consolePrintln(renderedMessage)
            }
        }) { LogLevel.INFO }
    } else {
        FilterLogProcessor(ConsoleLogProcessor()) { minLevel }
    }

    override fun handle(exception: Throwable?, level: LogLevel, loggerName: String,
                        renderedMessage: String, timestamp: Instant, thread: String) {
        if (level.isGreaterOrEqualThan(LogLevel.DEBUG)) {
            var line = fileFormat.renderMessage(level, loggerName, renderedMessage, timestamp, thread) + "\n"
            if (exception != null) line += exception.stackTraceToString()
            synchronized(this) {
                Files.writeString(logFile, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            }
        }
        console.handle(exception, level, loggerName, renderedMessage, timestamp, thread)
    }

    /** Hands the java.util.logging records (and so slf4j's) on to [processor]. */
    private class JulHandler(private val processor: LogProcessor) : Handler() {
        private val messageFormatter = SimpleFormatter()

        override fun publish(record: LogRecord) {
            val level = when {
                record.level.intValue() >= Level.SEVERE.intValue() -> LogLevel.ERROR
                record.level.intValue() >= Level.WARNING.intValue() -> LogLevel.WARN
                record.level.intValue() >= Level.INFO.intValue() -> LogLevel.INFO
                record.level.intValue() >= Level.FINE.intValue() -> LogLevel.DEBUG
                else -> LogLevel.TRACE
            }
            processor.handle(record.thrown, level, record.loggerName ?: "", messageFormatter.formatMessage(record),
                Instant.fromEpochMilliseconds(record.millis), Thread.currentThread().name)
        }

        override fun flush() {}

        override fun close() {}
    }

    companion object {
        @Volatile
        var instance: JvmLogEventProcessor? = null
            private set

        // the program's own loggers log from DEBUG on, the libraries' from INFO on (kept referenced: JUL holds loggers weakly)
        private val quariviaLogger = Logger.getLogger("quarivia")

        fun setInstance(instance: JvmLogEventProcessor) {
            this.instance = instance
            val root = Logger.getLogger("")
            root.handlers.forEach { root.removeHandler(it) }
            root.addHandler(JulHandler(instance))
            root.level = Level.INFO
            quariviaLogger.level = Level.FINE
        }
    }
}
