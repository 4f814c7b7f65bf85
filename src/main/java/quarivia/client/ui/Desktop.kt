/*
 * Starts the client: logging is set up first, then an app context is opened around either a
 * one-shot CLI run, when any argument is given, or the world UI loop on the default coroutine
 * pool. Any throwable is logged, and in GUI mode it is also shown as an error report.
 */
package quarivia.client.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import quarivia.client.cli.ClientCli
import quarivia.client.ui.util.ErrorReporter
import quarivia.client.util.ClientInitUtil
import quarivia.context.AppDataFolder
import quarivia.core.jvm.logging.JvmLogEventProcessor
import quarivia.isDebugMode

/**
 * Runs the CLI when arguments are given, otherwise the gui loop
 */

fun main(args: Array<String>)
{
    val cliMode = args.isNotEmpty()

    // Setup logging
    val simplifiedCliOutput = cliMode && !isDebugMode()
    // Set up before the try, so errors from creating the context also reach the configured log.
    JvmLogEventProcessor.setInstance(JvmLogEventProcessor(AppDataFolder.createDefault().logDir, simplifiedCliOutput))

    try
    {
        // Initialize AppContext
        ClientInitUtil.createAppContext().use { appContext ->

            if (cliMode)
            {
                ClientCli.execute(appContext, args)
                // Returning inside use still closes the app context before main exits.
                return
            }


            runBlocking {
                // Execute world work on DEFAULT dispatcher pool
                withContext(Dispatchers.Default)
                {
                    val ui = WorldController(appContext, this)
                    ui.run()
                }
            }

        }

    } catch (e: Throwable)
    {
        val log = LoggerFactory.getLogger("main")
        log.error("Application failed", e)
        if (!cliMode)
        {
            ErrorReporter.showErrorReport(e)
        }

    }
}
