/*
 * Clones a space by parsing the required ID and date options and handing them to the space service
 * under runBlocking.
 */
package quarivia.client.cli

import kotlinx.datetime.Instant

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.cli.CliUtils.appContext

@CommandLine.Command(
    name = "clone",
    subcommands = [],
    description = ["Clones an existing space"],
)
class SpaceCloneCommand : Runnable {
    @CommandLine.Option(
        names = ["-s", "--space-id"],
        required = true,
        description = ["The ID of the source space that should be cloned."],
    )
    lateinit var spaceId: String

    @CommandLine.Option(
        names = ["--date"],
        required = true,
        description = [
            "The date of the source space that the new space should be based on," +
                " in ISO-8601 format e.g. '2023-08-27T12:34:56Z'",
        ],
    )
    lateinit var date: String

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    override fun run() {
        runBlocking {
            // Parsed before the ID, so a malformed date fails first; Instant.parse throws unless
            // the text is ISO-8601, e.g. '2023-08-27T12:34:56Z'.
            val desiredDate = Instant.parse(date)
            // toInt throws NumberFormatException for a non-numeric ID, e.g. '42' becomes 42 but
            // 'abc' aborts the command.
            appContext.spaceFrontendService.cloneSpace(spaceId.toInt(), desiredDate)
        }
    }
}
