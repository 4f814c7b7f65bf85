/*
 * Groups the data subcommands, list and delete, under one picocli command; run without a
 * subcommand, it prints its own usage.
 */
package quarivia.client.cli

import picocli.CommandLine

@CommandLine.Command(
    name = "data",
    subcommands = [
        DataListCommand::class,
        DataDeleteCommand::class,
    ],
    description = ["Data management within a space"],
)
class DataCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    override fun run() {
        CommandLine.usage(DataCommand(), System.out)
    }
}
