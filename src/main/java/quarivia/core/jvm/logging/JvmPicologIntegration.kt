/*
 * Supplies the JVM side of the logging integration: console output via println, the current
 * thread's name, and the log processor. Until JvmLogEventProcessor.instance is set, events go to a
 * console processor filtered at DEBUG in debug mode and at INFO otherwise.
 */
package quarivia.core.jvm.logging

import quarivia.core.logging.LogLevel
import quarivia.core.logging.LogProcessor
import quarivia.core.logging.PicologIntegration
import quarivia.core.logging.output.ConsoleLogProcessor
import quarivia.core.logging.output.FilterLogProcessor
import quarivia.isDebugMode

class JvmPicologIntegration : PicologIntegration {

    // used until main() sets up JvmLogEventProcessor (e.g. in tests)
    private val fallbackProcessor: LogProcessor =
        FilterLogProcessor(ConsoleLogProcessor()) { if (isDebugMode()) LogLevel.DEBUG else LogLevel.INFO }

    /**
     * This is a getter, so a processor installed later also reaches loggers created before it.
     */
    override val logProcessor: LogProcessor
        get() = JvmLogEventProcessor.instance ?: fallbackProcessor

    override fun consolePrintln(output: String) = println(output)

    override fun currentThreadName(): String = Thread.currentThread().name
}
