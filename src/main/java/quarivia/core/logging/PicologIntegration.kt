package quarivia.core.logging

/** The platform-dependent parts of Picolog. */
interface PicologIntegration {
    val logProcessor: LogProcessor

    fun consolePrintln(output: String)

    fun currentThreadName(): String
}
