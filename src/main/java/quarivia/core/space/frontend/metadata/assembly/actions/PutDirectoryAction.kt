/*
 * Makes sure a directory exists by sending the assembly an update for its path that leaves the
 * directory template as it is.
 */
package quarivia.core.space.frontend.metadata.assembly.actions

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.metadata.assembly.AssemblyAction
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.path.DirectoryPath

/** Creates a new directory if it does not already exist. */
class PutDirectoryAction(val path: DirectoryPath) : AssemblyAction {
    private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.actions.PutDirectoryAction")

    override suspend fun execute(assembly: MetadataAssembly) {
        log.debug("Putting directory at path '$path'")
        // The identity lambda changes no content. Creating a missing path is left to
        // updateDirectory itself.
        assembly.updateDirectory(path) { dirTemplate, _ -> dirTemplate }
    }
}
