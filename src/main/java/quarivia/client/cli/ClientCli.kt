/*
 * Sets up the root picocli command and runs the CLI. execute stores the context in CliUtils,
 * parses the arguments, runs the selected subcommand and ends the process with an exit code.
 */
package quarivia.client.cli

import kotlin.system.exitProcess
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import picocli.CommandLine
import quarivia.context.AppContext

@CommandLine.Command(
    name = "quarivia",
    subcommands = [
        LoginCommand::class,
        DataCommand::class,
        RunCommand::class,
        SpaceCommand::class,
        SyncCommand::class,

        ],
    versionProvider = VersionProvider::class,
    description = ["Quarivia CLI"],
)
class ClientCli : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @CommandLine.Option(
        names = ["-v", "--version"],
        versionHelp = true,
        description = ["display version info"]
    )
    var versionInfoRequested: Boolean = false


    override fun run() {
        // Runs only when no subcommand is given, so it just prints the usage.
        CommandLine.usage(ClientCli(), System.out)
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(ClientCli.javaClass.getName())
        
        fun execute(appContext: AppContext, args: Array<String>) {
            log.debug("Executing in CLI mode")
            // Set before any command runs, because subcommands read CliUtils.appContext inside
            // their run methods.
            CliUtils.appContext = appContext
            
            val cmdLine = CommandLine(ClientCli())
            // Any exception thrown by a command is logged, printed and ends the process with code
            // 1.
            cmdLine.executionExceptionHandler = CommandLine.IExecutionExceptionHandler { e, _, _ ->

                log.debug("CLI command failed", e)

                println("$e")
                exitProcess(1)
            }
            try {
                // Parsing first lets bad arguments exit with the code from picocli's parse handler
                // before any command runs; execute then parses the same arguments again.
                cmdLine.parseArgs(*args)
            } catch (e: CommandLine.ParameterException) {
                exitProcess(cmdLine.parameterExceptionHandler.handleParseException(e, args))
            }
            cmdLine.execute(*args)
            // The code returned by execute is ignored, so a normal return always exits with 0.
            exitProcess(0)
        }
    }
}
