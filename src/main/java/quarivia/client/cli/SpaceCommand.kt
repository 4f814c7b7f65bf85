/*
 * Groups the list, add and clone subcommands under `space`.
 */
package quarivia.client.cli

import picocli.CommandLine

@CommandLine.Command(
    name = "space",
    subcommands = [
        SpaceListCommand::class,
        SpaceAddCommand::class,
        SpaceCloneCommand::class,
    ],
    description = ["Space management operations"],
)
class SpaceCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    override fun run() {
        // Reached when `space` is invoked without a subcommand; prints the usage of a fresh
        // instance to standard output.
        CommandLine.usage(SpaceCommand(), System.out)
    }
}
