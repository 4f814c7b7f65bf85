/*
 * Lists one directory of a space, like a Unix directory listing, and is run by picocli as the
 * "list" subcommand. It loads the space from the optional id and opens a frontend transaction. It
 * resolves the first positional path, then writes subdirectories and after them files, each group
 * sorted by name. All lines go into a string buffer, which is printed in one call either when the
 * path is not a directory or after the last file.
 */
package quarivia.client.cli

import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

@CommandLine.Command(name = "list", description = ["List content of a space directory"])
class DataListCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false

    @CommandLine.Option(
        names = ["-s", "--space-id"],
        required = false,
        description = ["Space ID. Optional if only one space exists."]
    )
    private var spaceId: String? = null

    @CommandLine.Parameters
    private var paths: List<String>? = null

    override fun run() {
        val space = CliUtils.loadSpace(spaceId)
        // Only the first positional argument is used; with no arguments the empty path is looked
        // up.
        val path = paths?.firstOrNull() ?: ""
        val outBuffer = StringWriter()
        val out = PrintWriter(outBuffer, true)
        out.println("Directory listing of '$path' (space ${space.id})")

        runBlocking {

            val tx = CliUtils.appContext.spaceFrontendService.startTransaction(space)
            val dir = tx.findDirectoryByPathOrNull(path)

            if (dir == null) {
                out.println("Path '$path' is not a directory")
                print(outBuffer.toString())
                return@runBlocking
            }

            val directories = dir.directories.map { tx.getDirectory(it) }.sortedBy { it.name }
            directories.forEach {
                val date = Instant.ofEpochMilli(it.date).toString()
                out.println("drwx         $date  ${it.name}")
            }

            val files = dir.files.map { tx.getFile(it) }.sortedBy { it.name }
            files.forEach {
                val date = Instant.ofEpochMilli(it.date).toString()
                // The flags are nullable, and null counts the same as false, so it shows "-".
                val w = if (it.writable == true) "w" else "-"
                val x = if (it.executable == true) "x" else "-"
                val kb = 1024L
                val mb = 1024L * 1024L
                val gb = 1024L * 1024L * 1024L
                // Binary units with integer division that truncates, so 1536 bytes prints as "1K"
                // and 5000000 bytes as "4M" (5000000 / 1048576).
                val size = when {
                    it.size < kb -> it.size.toString()
                    it.size < mb -> "${it.size / kb}K"
                    it.size < gb -> "${it.size / mb}M"
                    else -> "${it.size / gb}G"
                }
                // The "r" is fixed, and the size is right-aligned in a five-character column so
                // the dates line up.
                out.printf("-r$w$x  %5s  $date  %s\n", size, it.name)
            }

            print(outBuffer.toString())

        }

    }


}
