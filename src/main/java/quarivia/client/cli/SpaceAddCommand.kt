/*
 * Creates a new space from the CLI by passing the two flags to the space service under
 * runBlocking; the call's result is discarded.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.cli.CliUtils.appContext

@CommandLine.Command(
    name = "add",
    subcommands = [],
    description = ["Adds a new space"],
)
class SpaceAddCommand : Runnable {
    /**
     * Both flag fields start true, so omitting the options passes true for each.
     */
    @CommandLine.Option(names = ["--encrypted"])
    var encrypted: Boolean = true

    @CommandLine.Option(names = ["--versioned"])
    var versioned: Boolean = true

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    override fun run() {
        runBlocking {
            appContext.spaceFrontendService.createSpace(encrypted, versioned)
        }
    }
}
