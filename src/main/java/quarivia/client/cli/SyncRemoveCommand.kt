/*
 * Removes the sync connection of a local directory. The directory is identified by the absolute
 * form of the given path and handed to the manager inside runBlocking.
 */
package quarivia.client.cli

import java.nio.file.Paths

import kotlinx.coroutines.runBlocking

import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(name = "remove", description = ["Removes a synchronization connection"])
class SyncRemoveCommand : Runnable {

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @Option(names = ["-l", "--local-path"], required = true, description = ["Path to the local directory (relative or absolute)"])
    private lateinit var localPath: String


    override fun run() {
        // Relative paths resolve against the working directory, so docs run from /work becomes
        // /work/docs.
        val localDir = Paths.get(localPath).toAbsolutePath()
        runBlocking {
            val syncConnectionManager = CliUtils.appContext.syncConnectionManager
            syncConnectionManager.removeSyncConnection(localDir)
        }
    }
}
