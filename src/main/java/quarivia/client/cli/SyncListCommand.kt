/*
 * Prints the sync connections returned by the manager's suspending list call, blocking until it
 * returns. Each connection gets three lines followed by a blank line.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking

import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(name = "list", description = ["List all existing synchronization connections"])
class SyncListCommand : Runnable {

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false


    override fun run() {
        val syncCons = runBlocking { CliUtils.appContext.syncConnectionManager.listAndCheckSyncConnections() }
        // An empty result prints one message line instead of blocks.
        if (syncCons.isNotEmpty()) {
            syncCons.forEach { connection ->
                println("Sync connection ${connection.id}:")
                println("${connection.localDir}  <->  space://${connection.spaceId}/${connection.spaceDir}")
                println("Selection: ${connection.selection}")
                println("")
            }
        } else {
            println("No sync connections exist.")
        }
    }
}
