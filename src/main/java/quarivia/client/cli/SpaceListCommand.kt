/*
 * Lists every space returned by the space service, printing its ID, commit ID and root directory
 * hash as an indented block.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.cli.CliUtils.appContext

@CommandLine.Command(
    name = "list",
    subcommands = [],
    description = ["List all spaces"],
)
class SpaceListCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    override fun run() {
        val spaces = runBlocking {
            appContext.spaceFrontendService.listSpaces()
        }
        // With System.out as receiver, println resolves to the PrintStream member; each block ends
        // with a blank line, and one more follows the whole output even when no spaces exist.
        System.out.run {
            if (spaces.isNotEmpty()) {
                spaces.forEach {
                    println("Space ID: ${it.id}")
                    println("  commitId: ${it.commitId}")
                    println("  rootDirectoryHash: ${it.rootDirectoryHash}")
                    println()
                }
            } else {
                println("No spaces exist.")
            }
            println()
        }
    }
}
