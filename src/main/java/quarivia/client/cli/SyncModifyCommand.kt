/*
 * Changes the selection and/or local directory of an existing sync connection, found by its
 * numeric ID. It blocks until the manager's suspending call returns. Options that are left out
 * stay null and are passed on as null.
 */
package quarivia.client.cli

import java.nio.file.Path

import kotlinx.coroutines.runBlocking

import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(name = "modify", description = ["Modifies a synchronization connection."])
class SyncModifyCommand : Runnable {

    @Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    /**
     * Parsed with toInt in run, so a non-numeric ID throws NumberFormatException before the
     * manager is reached.
     */
    @Option(names = ["--id"], required = true, description = ["ID of the sync connection to modify"])
    private lateinit var syncConId: String

    @Option(names = ["--local-path"], description = ["Sets a new path for the local directory (relative or absolute). The local folder is not moved - you need to move it!"])
    private var localPath: String? = null


    @Option(names = ["--selection"], description = ["Sets a new selection expression. DANGEROUS! When including additional files they will get uploaded. When excluding files which have already been uploaded, these files are considered deleted and will also be deleted from the remote! You might want to reset the sync connection afterwards."])
    private var selection: String? = null


    override fun run() {
        runBlocking {
            // A given local path becomes a Path without being made absolute, unlike in the remove
            // and reset commands.
            val syncConnectionManager = CliUtils.appContext.syncConnectionManager

            // The third parameter keeps its default value
            syncConnectionManager.modifySyncConnection(
                syncConId.toInt(),
                selection,
                localDir = localPath?.let { Path.of(it) })
        }
    }
}
