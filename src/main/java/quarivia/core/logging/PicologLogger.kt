/*
 * Named logger whose five level methods all forward to one private log call. Each event goes to
 * whatever processor the global integration returns at that moment. It is stamped with the system
 * clock and the calling thread's name, and this class checks no level itself.
 */
package quarivia.core.logging

import kotlinx.datetime.Clock
import quarivia.picologIntegration

class PicologLogger(private val name: String) {

    fun trace(message: String, exception: Throwable? = null) = log(LogLevel.TRACE, message, exception)

    fun debug(message: String, exception: Throwable? = null) = log(LogLevel.DEBUG, message, exception)

    fun info(message: String, exception: Throwable? = null) = log(LogLevel.INFO, message, exception)

    fun warn(message: String, exception: Throwable? = null) = log(LogLevel.WARN, message, exception)

    fun error(message: String, exception: Throwable? = null) = log(LogLevel.ERROR, message, exception)

    private fun log(level: LogLevel, message: String, exception: Throwable?) {
        picologIntegration.logProcessor.handle(exception, level, name, message, Clock.System.now(),
            picologIntegration.currentThreadName())
    }

    companion object {
        /**
         * A null name becomes "unknown"; for example, an anonymous or local class has no qualified
         * name.
         */
        fun create(name: String?): PicologLogger = PicologLogger(name ?: "unknown")

        inline fun <reified T : Any> create(): PicologLogger = create(T::class.qualifiedName)
    }
}
