/*
 * Deletes one file or directory in a space inside a transaction from the space frontend service. A
 * trailing slash on the first path argument chooses directory deletion.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import picocli.CommandLine

@CommandLine.Command(
    name = "delete",
    description = ["Delete a directory or file"]
)
class DataDeleteCommand : Runnable {

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @CommandLine.Option(names = ["-s", "--space-id"], required = false, description = ["Space ID. Optional if only one space exists."])
    private var spaceId: String? = null

    @CommandLine.Parameters
    private var paths: List<String>? = null

    override fun run() {
        val space = CliUtils.loadSpace(spaceId)
        // Only the first positional argument is used and any others are ignored.
        val path = paths?.firstOrNull() ?: ""

        runBlocking {
            val tx = CliUtils.appContext.spaceFrontendService.startTransaction(space)
            // A trailing slash marks a directory
            if (path.endsWith("/")) {
                // The trailing slash is stripped before the call, so "docs/" deletes the directory
                // "docs".
                tx.deleteDirectory(path.substring(0, path.length - 1))
            } else {
                tx.deleteFile(path)
            }
        }
    }
}
