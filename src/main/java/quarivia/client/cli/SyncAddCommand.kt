/*
 * Registers a new sync connection from command-line options. It turns the local path into a Path,
 * resolves the space from the optional space ID, then blocks on the shared sync connection manager
 * until the connection is created. Picocli fills in all options before run is called.
 */
package quarivia.client.cli

import java.nio.file.Paths

import kotlinx.coroutines.runBlocking

import org.slf4j.LoggerFactory

import picocli.CommandLine.Command
import picocli.CommandLine.Option

import quarivia.sync.syncconnection.SyncConnectionManager

@Command(name = "add", description = ["Adds a synchronization connection between a localPath folder and a remote path"])
class SyncAddCommand : Runnable {

    private val log = LoggerFactory.getLogger(javaClass)

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @Option(names = ["-l", "--local-path"], required = true, description = ["Path to local directory to sync (relative or absolute)"])
    private lateinit var localPath: String

    @Option(names = ["-r", "--remote-path"], required = false, description = ["Path in the storage to sync to"], defaultValue = "")
    lateinit var remotePath: String

    @Option(names = ["--selection"], description = ["Select what files to sync (default is '+**,-.**,-**/.**,-**/*.tmp')"], defaultValue = SyncConnectionManager.defaultSyncSelection)
    lateinit var selection: String


    /**
     * Null when the option is omitted, and passed to CliUtils.loadSpace as is.
     */
    @Option(names = ["-s", "--space-id"], required = false, description = ["Space ID. Optional if only one space exists."])
    private var spaceId: String? = null


    override fun run() {
        val localDir = Paths.get(localPath)
        // The space is looked up before runBlocking is entered, so a failure here stops the
        // command before the manager is touched.
        val space = CliUtils.loadSpace(spaceId)
        runBlocking {
            val syncConnectionManager = CliUtils.appContext.syncConnectionManager
            syncConnectionManager.createSyncConnection(localDir, remotePath, selection, space.id)
        }
    }
}
