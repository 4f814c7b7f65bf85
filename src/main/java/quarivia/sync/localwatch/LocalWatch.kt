/*
 * Keeps a local directory and the sync index in step by turning file system events and full scans
 * into PUT and DELETE changes for a caller-supplied handler. start registers the watch, using one
 * native file-tree registration where the platform has it and one registration per directory
 * otherwise. It then runs a background thread that does a full scan, hands over its changes and
 * processes watch keys until an overflow or cancelled key sends it back to another full scan. Both
 * paths compare the disk with FileStateStore entries, apply PathFilter and the size limit, and
 * emit paths relative to localDir. stop interrupts and joins that thread, and an instance can be
 * started only once.
 */
package quarivia.sync.localwatch

import com.sun.nio.file.ExtendedWatchEventModifier
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.FileSystems
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchEvent
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.notExists
import org.slf4j.LoggerFactory
import quarivia.sync.filter.PathFilter
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.filestate.FileStateStore
import quarivia.util.toPosixString

/**
 * Watches local files for changes.
 */
class LocalWatch(val localDir: Path,
                 val fileStateStore: FileStateStore,
                 val name: String,
                 val pathFilter: PathFilter,
                 val maxFileSize: Long) {

    companion object {
        const val moveDetectionDelay = 500L
    }

    private val log = LoggerFactory.getLogger(javaClass)

    private var thread: Thread? = null

    private val watchEvents = arrayOf(StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY)

    /**
     * Becomes false only when FILE_TREE registration throws UnsupportedOperationException. From
     * then on, each newly created directory needs its own registration in handleWatchEvent.
     */
    private var watchFileTreeSupport = true

    /**
     * Created with the object. It is closed by the watch thread's use block when the thread ends,
     * or by start when registration throws IllegalArgumentException.
     */
    private val watchService = FileSystems.getDefault().newWatchService()

    /**
     * Counts watch-thread failures, directories that vanish before they can be registered, and
     * entries the tree walk cannot visit.
     */
    private val errorCounter = AtomicInteger(0)

    val errorCount: Int
        get() = errorCounter.get()

    fun start(changeHandler: (List<FileChange>) -> Unit) {
        // The thread field is never cleared, so a second start throws even after stop.
        if (thread != null) {
            throw IllegalStateException("Restart is not allowed")
        }
        try {
            LocalPath.verifyLocalPath(localDir)
            log.debug("Registering watch on " + localDir.toPosixString())
            // With FILE_TREE one key covers the whole subtree. Platforms without it throw
            // UnsupportedOperationException, which falls through to registering each directory.
            localDir.register(watchService,
                    watchEvents,
                    ExtendedWatchEventModifier.FILE_TREE)
        } catch (_: UnsupportedOperationException) {
            log.debug("No file tree support. Registering watchers recursively")
            watchFileTreeSupport = false
            registerWatchersRecursively(localDir)
        } catch (e: FileSystemException) {
            // Only logged. The thread still starts, and its full scan still reports changes.
            log.warn("Unable to watch directory", e)
        } catch (e: IllegalArgumentException) {
            watchService.close()
            throw e
        }
        // Each pass runs a full scan, then watches. runWatch returns on overflow or a cancelled
        // key, so the next pass rescans to recover the events that were lost. An interrupt from
        // stop ends the loop; any other exception is counted and retried after 30 seconds.
        val thread = Thread({
            var enabled = true
            watchService.use {
                while (enabled) {
                    try {
                        val initialChanges = fullScan()
                        if (initialChanges.isNotEmpty()) {
                            changeHandler(initialChanges)
                        }
                        runWatch(changeHandler)
                    } catch (_: InterruptedException) {
                        enabled = false
                    } catch (e: Exception) {
                        log.error("Watch thread has failed", e)
                        errorCounter.incrementAndGet()
                        Thread.sleep(30000L)
                    }
                }
                log.debug("Watch thread terminated")
            }
        }, name + "-watch")
        thread.start()
        this.thread = thread
    }

    /**
     * The interrupt wakes the thread's blocking poll with InterruptedException. join then waits
     * until the loop has exited and the watch service is closed.
     */
    fun stop() {
        thread?.let {
            log.debug("Stopping local watch " + it.name)
            it.interrupt()
            it.join()
        }
    }

    private fun runWatch(changeHandler: (List<FileChange>) -> Unit) {
        while (true) {
            // The one-minute timeout only ends the wait. A null key simply loops, and an interrupt
            // during the wait leaves through InterruptedException.
            val key = watchService.poll(1, TimeUnit.MINUTES)
            if (key != null) {
                // Changes from all events of one key are collected and delivered in a single
                // handler call.
                val changes = mutableListOf<FileChange>()
                for (event in key.pollEvents()) {
                    // The filename is the context of the event.
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        log.warn("Overflow. Restarting watch")
                        // The key is reset before returning so it keeps receiving events, while
                        // the caller's next full scan picks up whatever the overflow dropped.
                        key.reset()
                        return
                    } else if (!key.isValid) {
                        log.debug("Watch key canceled")
                        return
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val pathEvent = event as WatchEvent<Path>
                        // The context is relative to the directory the key watches, so resolving
                        // it against watchable() gives an absolute path.
                        val absPath = (key.watchable() as Path).resolve(pathEvent.context())
                        val kind = pathEvent.kind()
                        handleWatchEvent(absPath, kind) {
                            log.trace("Emitting event " + it)
                            changes.add(it)
                        }
                    }
                }
                if (changes.isNotEmpty()) {
                    changeHandler(changes.toList())
                }
                key.reset()
            }
        }
    }

    /**
     * Converts one event into changes through addChange. A new or modified directory is scanned
     * completely because files may already exist in it before its watch is registered. For
     * example, creating "a/b" holding two files unknown to the store emits two PUTs.
     */
    private fun handleWatchEvent(absPath: Path, kind: WatchEvent.Kind<*>, addChange: (FileChange) -> Unit) {
        val relPath = localDir.relativize(absPath)
        val relPosixPath = relPath.toPosixString()
        if (log.isTraceEnabled) {
            log.trace("Received $kind for '$relPosixPath'")
        }
        if (kind == StandardWatchEventKinds.ENTRY_CREATE || kind == StandardWatchEventKinds.ENTRY_MODIFY) {
            if (pathFilter.isDirectoryIncluded(relPosixPath) && absPath.isDirectory() && !absPath.isSymbolicLink()) {
                if (!watchFileTreeSupport) {
                    log.debug("Adding watchers for newly created sub directory $relPosixPath")
                    registerWatchersRecursively(absPath)
                }
                scanDir(absPath, mutableListOf(), addChange)
            } else if (pathFilter.isFileIncluded(relPosixPath) && absPath.isRegularFile() && !absPath.isSymbolicLink()) {
                // Oversized files produce no change at all, not even a DELETE for an entry the
                // store already holds.
                if (absPath.fileSize() <= maxFileSize) {
                    addChange(FileChange(relPosixPath, FileChangeType.PUT))
                } else {
                    log.warn("Ignoring change to '$relPosixPath'. File is too large.")
                }
            }
        } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            // The path no longer exists, so its type cannot be checked. It is filtered as a file,
            // and the store lookup below decides whether it was a file or a directory.
            if (pathFilter.isFileIncluded(relPosixPath)) {
                //a file or directory was deleted
                val existingFile = fileStateStore.find(relPosixPath)
                if (existingFile != null) {
                    //the file is in the index, so this must have been a file
                    addChange(FileChange(existingFile.toPath(), FileChangeType.DELETE))
                } else {
                    //the file is not in the index. This must be a dir
                    produceDirDeletionChanges(relPosixPath, addChange)
                }
            }
        }
    }

    /**
     * Walks the whole tree and records every directory it visits. Stored directories that were not
     * visited are then treated as deleted. Example: if the store has "a", "a/b" and "c" and only
     * "a" is visited, "a/b" (length 3) is processed before "c" (length 1).
     */
    fun fullScan(): List<FileChange> {
        log.debug("Performing full scan of '${localDir.toPosixString()}'")
        if (localDir.notExists()) {
            // Inside the watch thread this is caught as a generic exception, counted, and retried
            // after 30 seconds.
            throw IllegalStateException("Sync connection's local directory '$localDir' not found")
        }
        val storedDirectories = fileStateStore.findAllDirectories()
        val changes = mutableListOf<FileChange>()
        val visitedDirectories = mutableListOf<String>()
        scanDir(localDir, visitedDirectories) { changes.add(it) }
        val deletedDirs = storedDirectories - visitedDirectories
        deletedDirs.sortedByDescending { it.length }.forEach { dir ->
            produceDirDeletionChanges(dir) { changes.add(it) }
        }
        log.debug("Full scan completed")
        return changes.toList()
    }

    /**
     * Records dir as visited and loads the store entries for this directory only. It sorts the
     * children into included directories and included files within the size limit. Files are then
     * compared with the store, and subdirectories are recursed into last.
     */
    private fun scanDir(dir: Path, visitedDirectories: MutableList<String>, addChange: (FileChange) -> Unit) {
        val dirPosixPath = localDir.relativize(dir).toPosixString()
        log.debug("Scanning directory '$dirPosixPath' for changes")
        visitedDirectories.add(dirPosixPath)
        val storedEntities = fileStateStore.findFilesByDirectory(dirPosixPath, false)
        val files = mutableListOf<Path>()
        val dirs = mutableListOf<Path>()
        // list() returns null when the directory cannot be read. No children are collected, so
        // every stored entry of this directory gets a DELETE below.
        dir.toFile().list()?.forEach {
            val absPath = dir.resolve(it)
            val relPosixPath = localDir.relativize(absPath).toPosixString()
            try {
                if (pathFilter.isDirectoryIncluded(relPosixPath) && absPath.isDirectory() && !absPath.isSymbolicLink()) {
                    dirs.add(absPath)
                } else if (pathFilter.isFileIncluded(relPosixPath) && absPath.isRegularFile() && !absPath.isSymbolicLink()) {
                    if (absPath.fileSize() <= maxFileSize) {
                        files.add(absPath)
                    } else {
                        log.warn("Ignoring change to '$relPosixPath'. File is too large.")
                    }
                }
            } catch (e: AccessDeniedException) {
                log.warn("Unable to access $it", e)
            }
        }
        files.forEach {
            val fileSummary = PlatformFileManager.getInstance().readFileSummaryOrNull(it)
            val fileState = storedEntities.find { stored -> stored.filename == it.fileName.toPosixString() }
            if (fileSummary != null) {
                // A PUT is emitted when the file is unknown or its stored attributes differ from
                // the current summary. Equal summaries count as unchanged.
                if (fileState == null || fileState.attributes != fileSummary) {
                    addChange(FileChange(localDir.relativize(it).toPosixString(), FileChangeType.PUT))
                } else {
                    if (log.isTraceEnabled) {
                        log.trace("File '${it.fileName.toPosixString()}' didn't change (in a significant way)")
                    }
                }
            } else {
                if (fileState != null) {
                    // The file's summary can't be read, so treat it as deleted.
                    addChange(FileChange(fileState.toPath(), FileChangeType.DELETE))
                }
            }
        }
        // Any stored entry with no matching collected file gets a DELETE. This covers files that
        // were removed, excluded by the filter, too large, or replaced by a directory. An
        // unreadable file is in files, so it gets only the single DELETE above.
        storedEntities.forEach { stored ->
            if (files.find { it.fileName.toPosixString() == stored.filename } == null) {
                addChange(FileChange(stored.toPath(), FileChangeType.DELETE))
            }
        }
        dirs.forEach {
            try {
                scanDir(it, visitedDirectories, addChange)
            } catch (e: AccessDeniedException) {
                log.warn("Unable to access $it", e)
            }
        }
    }

    /**
     * The lookup is recursive, so files in nested subdirectories of the deleted directory are
     * reported as well.
     */
    private fun produceDirDeletionChanges(dir: String, addChange: (FileChange) -> Unit) {
        // a directory was deleted
        val files =
                fileStateStore.findFilesByDirectory(dir, true)
        files.forEach { file ->
            addChange(FileChange(file.toPath(), FileChangeType.DELETE))
        }
    }

    /**
     * Registers a non-recursive key for dir and every included, non-symlink directory below it. A
     * symlink or excluded directory is skipped together with its whole subtree.
     */
    private fun registerWatchersRecursively(dir: Path) {
        Files.walkFileTree(dir, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(childDir: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (!attrs.isSymbolicLink) {
                    val path = localDir.relativize(childDir)
                    if (pathFilter.isDirectoryIncluded(path.toPosixString())) {
                        try {
                            // A directory renamed while it is being registered can yield a key on
                            // a different path. Such a key is cancelled, and registration is
                            // retried every 100 ms until the key's path matches.
                            while (true) {
                                val watchKey = childDir.register(watchService, *watchEvents)
                                val watchedDir = watchKey.watchable() as Path
                                if (childDir == watchedDir) {
                                    val relDir = localDir.relativize(childDir)
                                    log.debug("Registered watch for directory '${relDir.toPosixString()}'")
                                    break
                                }
                                log.warn("Watch got registered on an unexpected path (expected: $childDir, actual: $watchedDir). Probably directory got renamed. Will try again.")
                                watchKey.cancel()
                                Thread.sleep(100)
                            }
                        } catch (e: NoSuchFileException) {
                            val relDir = localDir.relativize(childDir)
                            log.warn("Watch could not be registered - directory '${relDir.toPosixString()}' is gone again", e)
                            errorCounter.incrementAndGet()
                        }
                        return FileVisitResult.CONTINUE
                    }
                }
                return FileVisitResult.SKIP_SUBTREE
            }

            // An entry that cannot be opened is skipped and counted instead of aborting the whole
            // walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                log.warn("Unable to watch directory '${dir.toPosixString()}'. Reason $exc")
                errorCounter.incrementAndGet()
                return FileVisitResult.SKIP_SUBTREE
            }
        })
    }
}
