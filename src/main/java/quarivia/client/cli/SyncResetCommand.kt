/*
 * Resets the sync connection of a local directory through the manager, blocking until the
 * suspending call finishes. As in the remove command, the connection is identified by its absolute
 * path.
 */
package quarivia.client.cli

import java.nio.file.Paths

import kotlinx.coroutines.runBlocking

import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(name = "reset", description = ["Resets the sync connection as if it was removed and created again with the same config. Files that exist remotely but not yet locally will be downloaded. Files that were deleted remotely, but not yet deleted locally, will be re-uploaded."])
class SyncResetCommand : Runnable {

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @Option(names = ["-l", "--local-path"], required = true, description = ["Path to the local directory (relative or absolute)"])
    private lateinit var localPath: String


    override fun run() {
        // toAbsolutePath only prefixes the working directory and does not normalize, so ../x run
        // from /work/a becomes /work/a/../x.
        val localDir = Paths.get(localPath).toAbsolutePath()
        runBlocking {
            val syncConnectionManager = CliUtils.appContext.syncConnectionManager
            syncConnectionManager.resetSyncConnection(localDir)
        }
    }
}
