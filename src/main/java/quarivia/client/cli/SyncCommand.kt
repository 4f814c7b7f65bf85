/*
 * Groups the sync subcommands under one parent command. Picocli dispatches to the listed classes,
 * and running the parent without a subcommand only prints its usage to standard output.
 */
package quarivia.client.cli

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.usage

@Command(
    name = "sync",
    subcommands = [SyncAddCommand::class, SyncListCommand::class, SyncModifyCommand::class, SyncRemoveCommand::class, SyncResetCommand::class],
    description = ["Add, list, and remove sync connections"]
)
class SyncCommand : Runnable {

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    override fun run() {
        usage(SyncCommand(), System.out)
    }
}
