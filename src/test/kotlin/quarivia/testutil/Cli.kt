package quarivia.testutil

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.test.assertEquals
import picocli.CommandLine
import quarivia.client.cli.CliUtils
import quarivia.client.cli.ClientCli
import quarivia.context.AppContext

class CliResult(val exitCode: Int, val out: String) {
    /**
     * Fails the test, with the output as message, unless the exit code is 0; returns the output.
     */
    fun ok(): String = out.also { assertEquals(0, exitCode, out) }
}

/** What [block] prints to stdout while it reads stdin from [input] */
fun captureStdout(input: String = "", block: () -> Unit): String {
    val out = ByteArrayOutputStream()
    val (stdout, stdin) = System.out to System.`in`
    System.setOut(PrintStream(out, true))
    System.setIn(ByteArrayInputStream(input.encodeToByteArray()))
    try {
        block()
    } finally {
        // Restored even when block throws, so later tests neither print into this buffer nor read
        // this input.
        System.setOut(stdout)
        System.setIn(stdin)
    }
    return out.toString()
}

/** Runs the CLI as ClientCli.execute does, without its exitProcess; stdin is [input], errors are part of the output */
fun cli(appContext: AppContext, vararg args: String, input: String = ""): CliResult {
    // Set globally before the command runs; each call replaces the context of the call before.
    CliUtils.appContext = appContext
    val err = StringWriter()
    var exitCode = 0
    val out = captureStdout(input) { exitCode = CommandLine(ClientCli()).setErr(PrintWriter(err)).execute(*args) }
    // Error output follows all of stdout rather than being interleaved with it.
    return CliResult(exitCode, out + err)
}
