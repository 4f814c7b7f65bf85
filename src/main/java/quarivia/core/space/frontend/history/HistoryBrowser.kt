/*
 * Pages backwards through commit history, one commit per load, and returns the change records that
 * touch a given path. getHistory hands a HistoryPaginator a loader closure that keeps mutable
 * state across calls: the commit directory to read next, the path being tracked and a completion
 * flag. Each call computes that commit's changes through HistoryInterpreter, keeps the relevant
 * ones and follows moves back to older paths. It then moves on to the ancestor commit, so the
 * calls must run in sequence.
 */
package quarivia.core.space.frontend.history

import quarivia.core.logging.PicologLogger
import quarivia.core.space.frontend.history.model.ChangeAction
import quarivia.core.space.frontend.history.model.HistoryRecord
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.finder.MetadataFinder
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.frontend.path.Path
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.FailedPreconditionException

class HistoryBrowser(private val baseDirectory: DirectoryMetadata, val metadataProvider: MetadataProvider) {
    private val log = PicologLogger.create("quarivia.core.space.metadata.history.HistoryBrowser")

    private val historyInterpreter = HistoryInterpreter(metadataProvider)

    fun getHistory(path: Path, pageSize: Int = 20, fromDate: Long? = null, toDate: Long? = null): HistoryPaginator {
        log.debug("Browsing history for path='$path', pageSize=$pageSize, fromDate=$fromDate, toDate=$toDate")
        // These three variables are captured by the closure and persist between page loads, so
        // each call continues where the previous one stopped.
        var currentBaseDir: DirectoryMetadata? = baseDirectory
        var trackedPath: Path = path
        var completelyLoaded: Boolean = false
        return HistoryPaginator(pageSize) newLoadEntries@ {
            // Set once the tracked path's CREATION was seen on an earlier load; the closure then
            // returns null instead of reading older commits.
            if (completelyLoaded) {
                return@newLoadEntries null
            }
            // Reached only after the root commit was read without finding a CREATION for the path.
            val baseDir = currentBaseDir ?: throw FailedPreconditionException("INSUFFICIENT_HISTORY")
            log.debug("Loading changes of commit ${baseDir.commitId}")

            if (baseDir == baseDirectory) {
                val metadataFinder = MetadataFinder(metadataProvider, baseDirectory)
                if (path is DirectoryPath) {
                    metadataFinder.findDirectoryByPath(path)
                }
                if (path is FilePath) {
                    metadataFinder.findFileByPath(path)
                }
            }
            val changes = historyInterpreter.computeChanges(baseDir)

            // Records are walked newest first so that moves are undone in order. After the path
            // filter, fromDate is inclusive and toDate is exclusive.
            val records = changes.asReversed()
                .filter { record ->
                    val currentTrackedPath = trackedPath
                    val isInsideTrackedPath: Boolean
                    if (currentTrackedPath is DirectoryPath) {
                        val isCreatedChild = record.newPath?.isContainedIn(currentTrackedPath) ?: false
                        // A FORK record's oldPath does not count as a child being removed.
                        val isRemovedChild = (record.action != ChangeAction.FORK) &&
                                (record.oldPath?.isContainedIn(currentTrackedPath) ?: false)
                        isInsideTrackedPath = isCreatedChild || isRemovedChild
                    } else {
                        // A file path matches only records whose newPath equals the currently
                        // tracked path exactly.
                        isInsideTrackedPath = record.newPath == currentTrackedPath
                    }

                    // Follow moves backwards and stop paging once the creation is reached
                    if (record.newPath == trackedPath) {
                        // Example: while tracking b.txt, a move from a.txt to b.txt switches
                        // tracking to a.txt for older records in this page and in later loads.
                        if(record.oldPath != null) {
                            log.debug("Changing tracked path to '${record.oldPath}' due to $record'")
                            trackedPath = record.oldPath!!
                        }

                        if(record.action == ChangeAction.CREATION) {
                            // The current page is still returned in full; the flag only stops the
                            // next load.
                            completelyLoaded = true
                        }
                    }

                    isInsideTrackedPath
                }.filter { record ->
                    !(
                        (fromDate != null && record.date < fromDate) ||
                        (toDate != null && record.date >= toDate)
                    )
                }
            val ancestor = baseDir.ancestor
            // At the root commit the state becomes null, so a further load throws unless a
            // creation was found.
            if (ancestor == null) {
                currentBaseDir = null
                return@newLoadEntries historyInterpreter.filterOutImplicitRecords(records)
            }
            // The ancestor is loaded now, so the next call reads the older commit.
            val metadata = metadataProvider.getDirectory(ancestor)
            currentBaseDir = metadata
            return@newLoadEntries historyInterpreter.filterOutImplicitRecords(records)
        }
    }
}
