package quarivia.sync

import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.AccessDeniedException
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import org.slf4j.LoggerFactory
import quarivia.client.util.HostInfo
import quarivia.context.Database
import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.SpaceLimits
import quarivia.core.util.millisNowUtc
import quarivia.core.util.error.UnavailableException
import quarivia.ocas.JvmContentHashGenerator
import quarivia.sync.conflict.ConflictReason
import quarivia.sync.conflict.ConflictResolution
import quarivia.sync.conflict.ConflictResolver
import quarivia.sync.conflict.SimpleConflictResolver
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.filter.PathFilterEngine
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.localwatch.FileChangeType
import quarivia.sync.localwatch.LocalWatch
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionEntity
import quarivia.sync.syncconnection.SyncConnectionOperations

/**
 * Transfers content from the local file system to Space and vice versa. Content is kept in sync
 * and conflicts are resolved by a [ConflictResolver]. Synchronization runs continuously
 * in the background.
 *
 * Logic:
 * The user can make changes to the local files, and changes on the Space (uploaded through other clients)
 * are downloaded. Changes from each party are kept track of to avoid unnecessary uploads and to make sure
 * they are not overwritten by the remote.
 *
 * Downloads:
 *  1. On the initial sync, all on-remote files are downloaded.
 *  2. On all subsequent syncs, only new changes are downloaded (since the stored sync position).
 *
 * Uploads:
 *  On all syncs, local changes are collected (since last sync) and checked against the remote
 *  (including checking for moves). If any local changes need to be checked against the current
 *  local file state, local files are hashed to make sure they are indeed (still) as they are
 *  tracked by Space. If local changes are detected against the current state tracked by Space,
 *  the local file is (re-)uploaded.
 *
 * The engine works in modification units ([FileMetadata]s) instead of block modifications.
 */
class SyncEngine(
    val db: Database,
    val eventHandler: (SyncEngineEvent) -> Unit = {},
    val spaceFrontendService: SpaceFrontendService,
    private val syncConnection: SyncConnection,
    val limits: SpaceLimits,
) {

    private val log = LoggerFactory.getLogger(javaClass)

    private val clientName = HostInfo.getHostname()

    private val pathFilter = PathFilterEngine(syncConnection.selectionRules)

    private var localWatch: LocalWatch? = null

    private val localChanges = LinkedBlockingDeque<LocalChange>()

    // Conflated: any number of requests before the loop waits again result in one wake-up.
    internal val requestSyncChannel = Channel<Unit>(Channel.CONFLATED)

    private val syncJob: AtomicReference<Job?> = AtomicReference()

    private val stateChangeMutex = Mutex()

    private val pendingSync = AtomicBoolean(false)

    private val state = AtomicReference(SyncEngineState.IDLE)

    val fileStateStore = RdsFileStateStore(db, syncConnection.id)

    private val conflictResolver: ConflictResolver = SimpleConflictResolver(
        defaultResolution = ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL,
    )

    private val syncConnectionEntity = db.transaction {
        SyncConnectionEntity.get(syncConnection.id)
    }

    /**
     * Enables or disables the file synchronization.
     */
    suspend fun setEnabled(desireEnabled: Boolean) {
        if (desireEnabled == isEnabled()) {
            return
        } else {
            log.debug("Setting sync con enabled=$desireEnabled")
        }
        // If the lock cannot be taken within 10 s, withTimeout throws before the try block is
        // entered, so the finally never unlocks a mutex this call does not hold.
        withTimeout(10000) {
            stateChangeMutex.lock()
        }

        try {
            // Checked again under the lock because another caller may have started or stopped the
            // engine while this one waited; the check at the top only skips taking the lock.
            if (desireEnabled == isEnabled()) {
                return
            }
            if (desireEnabled) {
                start()
            } else {
                stop()
            }
        } finally {
            stateChangeMutex.unlock()
        }
    }

    /**
     * Starts a file sync coroutine that handles local and remove changes. The coroutine runs
     * until it is stopped via [stop]. Requests to sync (e.g. due to local changes) can be
     * made through [requestSync].
     */
    private fun start() {
        log.info("Starting file synchronization for sync connection ${syncConnection.id} (${syncConnection.localDir}  <->  space://${syncConnection.spaceId}/${syncConnection.spaceDir})")

        // start() must only run when no job exists; setEnabled guards this under the lock.
        if (syncJob.get() != null) {
            throw IllegalStateException("sync job found")
        }

        state.set(SyncEngineState.IDLE)

        // Changes queued by a previous run are dropped; the new watch reports the current state.
        localChanges.clear()

        val watch = LocalWatch(
            localDir = syncConnection.localDir,
            fileStateStore = fileStateStore,
            name = "sc${syncConnection.id}",
            pathFilter = pathFilter,
            maxFileSize = limits.maxFileSize,
        )
        watch.start {
            it.forEach { change ->
                addChange(LocalChange(change.path, change.type))
            }
            requestSync()
        }
        localWatch = watch

        syncJob.set(GlobalScope.launch(Dispatchers.Default + CoroutineName("sc${syncConnection.id}-sync")) {
            syncLoop()
            log.debug("Sync loop terminated")
        })
    }

    /**
     * Starts a loop that performs synchronization and handles event notification and the
     * termination of the coroutine.
     */
    private suspend fun syncLoop() {
        val recentErrorsLimit = 10
        val recentErrors = ConcurrentLinkedQueue<Error>()

        /**
         * Stores the given exception and removes elements that are older than 30 minutes.
         */
        fun storeError(
            recentErrors: ConcurrentLinkedQueue<Error>,
            recentErrorsLimit: Int,
            exception: Exception
        ) {
            // until truncates to whole minutes, so an error is dropped once more than 30 whole
            // minutes have passed.
            recentErrors.removeIf { it.date.until(Instant.now(), ChronoUnit.MINUTES) > 30 }
            // The oldest entry is removed before adding, so the queue never exceeds the limit.
            if (recentErrors.size >= recentErrorsLimit) {
                recentErrors.poll()
            }
            recentErrors.offer(Error(exception, Instant.now()))
        }

        /**
         * Suspends the coroutine for at most the given time or until a sync is requested via
         * [requestSyncChannel].
         */
        suspend fun delayOrUntilSyncRequested(millis: Long) {
            withTimeoutOrNull(millis, AwaitSyncRequestAction(this))
        }

        while (true) {
            try {
                state.set(SyncEngineState.WORKING)
                // Cleared before the run so that a request arriving during performSync sets it
                // again and the loop repeats at once instead of waiting.
                pendingSync.set(false)
                performSync()
                if (pendingSync.get()) {
                    continue
                }
                state.set(SyncEngineState.IDLE)
                delayOrUntilSyncRequested(60000) // when nothing has changed, wait for a longer period of time
            } catch (e: ConcurrentSpaceModificationException) {
                // this can happen if the space was modified while a sync was running
                log.warn("Concurrent update to storage detected - running another sync")
            } catch (e: InterruptedException) {
                log.debug("Interrupted")
                break
            } catch (e: CancellationException) {
                // Cancellation from stop() arrives here (kotlinx CancellationException is this JVM
                // type). It must be caught before the generic Exception branch, or a cancelled
                // loop would back off and keep running.
                log.debug("Cancelled")
                break
            } catch (e: NoSuchFileException) {
                // A file vanished mid-sync; retried after a short pause, with no error event and
                // no backoff.
                log.warn("Restarting sync due to $e")
                delay(500)
            } catch (e: UnavailableException) {
                log.warn("Failed to perform sync due to unavailable error, will retry", e)
                val details = e.details ?: e.toString()
                eventHandler(SyncEngineEvent(SyncEngineAction.ERROR, details))
                state.set(SyncEngineState.ERROR_BACKOFF)
                // The wait here is a fixed 30 s and does not count towards the growing backoff
                // below.
                delayOrUntilSyncRequested(30000) // the storage server is not available, wait before retrying
            } catch (e: Exception) {
                log.error("Failed to perform sync", e)
                storeError(recentErrors, recentErrorsLimit, e)
                eventHandler(SyncEngineEvent(SyncEngineAction.ERROR, e.toString()))
                if (e is MissingMetadataException) {
                    spaceFrontendService.cleanCache(syncConnection.spaceId)
                }
                state.set(SyncEngineState.ERROR_BACKOFF)
                // Counts the same error among the last 10 within 30 minutes, including the one
                // just stored, so the count is at least 1.
                val errorCount = recentErrors.count { it.exception.toString() == e.toString() }
                delayOrUntilSyncRequested(getBackoffMillis(30000, errorCount))
            }
        }
    }

    private suspend fun stop() {
        log.info("Stopping file synchronization for sync connection ${syncConnection.id}")
        // The watch is stopped first so no new changes are queued; cancelAndJoin waits for the
        // loop to exit before the job is cleared and isEnabled() turns false.
        this.localWatch?.stop()
        syncJob.get()?.cancelAndJoin()
        syncJob.set(null)
        log.debug("Sync job has stopped")
    }

    fun isIdle(): Boolean {
        return state.get() == SyncEngineState.IDLE
    }

    private fun isEnabled() = syncJob.get() != null

    /**
     * Requests a sync run.
     */
    fun requestSync() {
        log.debug("Sync requested of sc${syncConnection.id}")
        pendingSync.set(true)
        // requestSync is not suspending, so the send runs in its own coroutine; the conflated
        // channel merges repeated requests into one.
        GlobalScope.launch(Dispatchers.Default) {
            requestSyncChannel.send(Unit)
        }
    }

    internal fun addChange(localChange: LocalChange) {
        log.debug("Change: $localChange")
        localChanges.put(localChange)
    }

    data class LocalChange(
        val path: String,
        val type: FileChangeType,
        val time: Long = millisNowUtc()
    )

    /**
     * Fetches changes to the responsible directory.
     * Uploads them if necessary.
     */
    private suspend fun performSync() {
        log.info("Performing sync")
        eventHandler(SyncEngineEvent(SyncEngineAction.SYNC_START))
        val tx = spaceFrontendService.startTransaction(spaceId = syncConnection.spaceId)

        val scOps = SyncConnectionOperations(
            clientName = clientName,
            eventHandler = eventHandler,
            fileStateStore = fileStateStore,
            syncConnection = syncConnection,
            tx = tx,
            AddLocalChangeCallback(this)
        )

        if (syncConnectionEntity.syncFrom == null) {
            downloadRemoteCompletely(scOps = scOps)
        } else {
            try {
                downloadRemoteChanges(scOps)
            } catch (e: MissingMetadataException) {
                log.info("Downloading changes failed, falling back to full download ($e)")
                // The position is reset and the exception rethrown, so the loop's generic handler
                // records the error, cleans the space cache and backs off before the next run.
                db.transaction {
                    syncConnectionEntity.syncPosition = null
                }
                throw e
            }
        }

        // process local changes
        while (localChanges.isNotEmpty()) {
            // The loop condition guarantees a non-empty queue, so first() in the chosen method
            // cannot fail.
            val nextChangePath = determineNextLocalChangePath()
            // wait until the most recent change of the path is old enough, so that no file is uploaded while it is still being saved
            val mostRecentChange = localChanges.filter { it.path == nextChangePath }.maxBy { it.time }
            val mostRecentChangeAge = millisNowUtc() - mostRecentChange.time
            if (mostRecentChangeAge < 500) {
                delay(500 - mostRecentChangeAge)
                continue
            }
            processLocalChanges(scOps, nextChangePath)
        }

        /**
         * Uploads change the remote base directory; storing its hash makes the next incremental
         * download start after this client's own uploads.
         */
        val baseDirHash = scOps.getBaseDirectory().hash
        if (syncConnectionEntity.syncFrom != baseDirHash) {
            // uploading local changes resulted in new entries - updating syncFrom accordingly
            log.debug("Updating sync position to uploaded local changes")
            db.transaction {
                syncConnectionEntity.syncPosition = baseDirHash
            }
        }

        log.info("Sync completed")
        eventHandler(SyncEngineEvent(SyncEngineAction.SYNC_COMPLETED))
    }

    private suspend fun downloadRemoteCompletely(scOps: SyncConnectionOperations) {
        /**
         * Downloads the files from the given directory and its subdirectories.
         */
        suspend fun downloadRemoteDir(dir: DirectoryMetadata, pathPrefix: String) {
            for (fileHash in dir.files) {
                val file = scOps.tx.getFile(fileHash)
                val filePath = pathPrefix + file.name

                if (pathFilter.isFileIncluded(filePath) && isDownloadNeeded(scOps, filePath)) {
                    scOps.downloadFile(filePath)
                }
            }

            for (subdirHash in dir.directories) {
                val subDir = scOps.tx.getDirectory(subdirHash)
                downloadRemoteDir(subDir, pathPrefix + subDir.name + "/")
            }
        }

        log.info("Downloading all changes from remote")
        val baseDir = scOps.getBaseDirectory()
        downloadRemoteDir(baseDir, "")
        // Set only after the whole tree was walked; a failure midway leaves it unset, so the full
        // download is repeated.
        db.transaction {
            syncConnectionEntity.syncPosition = baseDir.hash
        }
        log.info("Downloading all changes done")
    }

    private suspend fun downloadRemoteChanges(scOps: SyncConnectionOperations) {
        val syncFrom = syncConnectionEntity.syncFrom!!
        val syncTo = syncConnectionEntity.syncTo ?: scOps.getBaseDirectory().hash

        if (syncFrom == syncTo) {
            log.debug("Nothing changed on the remote")
            return
        }

        log.debug("Downloading changes from $syncFrom to $syncTo")

        // The target is stored before downloading so that an interrupted run resumes towards the
        // same syncTo and syncIndex keeps its meaning.
        db.transaction {
            syncConnectionEntity.syncTo = syncTo
        }

        val changes = scOps.getFileChanges(syncFrom, syncTo)
        changes.forEachIndexed { index, change ->
            if (index >= syncConnectionEntity.syncIndex && pathFilter.isFileIncluded(change.path)) {
                if (isDownloadNeeded(scOps, change.path)) {
                    scOps.downloadFile(change.path)
                    db.transaction {
                        // Stored after each download, so a resumed run skips changes already
                        // applied. Skipped or filtered changes do not advance it and are evaluated
                        // again on resume.
                        syncConnectionEntity.syncIndex = index + 1
                    }
                }
            }
        }

        db.transaction {
            syncConnectionEntity.syncPosition = syncTo
        }

        log.debug("Downloading changes completed")
    }

    private suspend fun isDownloadNeeded(scOps: SyncConnectionOperations, path: String): Boolean {
        val localPath = syncConnection.localDir.resolve(path)
        val localFileExists = Files.exists(localPath)
        val entity = fileStateStore.find(path)
        val fileMetadata = scOps.findFileByPathOrNull(path)

        if (entity != null) {
            // files was tracked previously
            if (entity.metadata == fileMetadata?.hash) {
                log.debug("Ignoring remote change of '$path' as local file is already up to date")
                return false
            } else if (!localFileExists) {
                log.info("Ignoring remote change of '$path' as local file has been deleted by user")
                return false
            } else {
                val actualHash = JvmContentHashGenerator.computeFileHash(
                    path = localPath,
                    salt = scOps.spaceConfig.salt
                )
                // Local content matching neither the last synced content nor the remote content
                // means a user edit, which is kept.
                if (actualHash != entity.contentHash && actualHash != fileMetadata?.contentHash) {
                    log.info("Ignoring remote change of '$path' as local file has been modified by user")
                    return false
                }
            }
        } else if (localFileExists) {
            // file was not tracked previously
            val actualHash = JvmContentHashGenerator.computeFileHash(
                path = localPath,
                salt = scOps.spaceConfig.salt
            )
            // Also false when the remote file is missing, since a null content hash never equals
            // the computed hash.
            if (actualHash != fileMetadata?.contentHash) {
                log.info("Ignoring remote change of '$path' as local file has been newly created by user")
                return false
            }
        }

        // Reached when there is no local file and no tracked state, or when local content matches
        // the tracked or remote content.
        return true
    }

    private suspend fun processLocalChanges(scOps: SyncConnectionOperations, nextPath: String) {
        log.info("Processing local changes to '$nextPath'")

        val pathChanges = localChanges.filter { it.path == nextPath }
        // filter keeps queue order, so last() is the most recently queued change of this path.
        val change = pathChanges.last() // determine most recent local change

        // determine the latest change and handle it
        if (isRelevantChange(change)) {
            try {
                if (change.type != FileChangeType.DELETE) {
                    val moved = detectAndAttemptMove(scOps, change)
                    if (!moved) {
                        val conflictReason = checkForUploadConflict(scOps, change.path)
                        val resolution = conflictReason?.let {
                            conflictResolver.resolveConflict(syncConnection, change.path, it)
                        }
                        when (resolution) {
                            null, ConflictResolution.OVERWRITE_REMOTE -> {
                                scOps.uploadFile(change.path)
                            }
                            ConflictResolution.BACKUP_AND_OVERWRITE_LOCAL -> {
                                scOps.downloadFile(change.path)
                            }
                        }
                    }
                } else {
                    scOps.uploadFileDeletion(change.path)
                }
            } catch (e: AccessDeniedException) {
                log.warn("Ignoring change to '${change.path}'. Access denied. Check file permissions.")
            }
        } else {
            log.info("Not a relevant change")
        }

        // Removes only the changes seen at the start; changes of this path queued during
        // processing stay for a later pass. Changes dropped after AccessDeniedException are not
        // retried.
        localChanges.removeAll(pathChanges.toSet())

        log.info("Processing local changes done. ${localChanges.size} changes remaining")
    }

    /**
     * Checks all deletions against the content of the new file and applies a move to the remote
     * if a deleted file had the same content. After a move, the deletion and creation changes
     * caused by it are removed from [localChanges].
     */
    private suspend fun detectAndAttemptMove(
        scOps: SyncConnectionOperations,
        destinationChange: LocalChange
    ): Boolean {
        val destinationPath = syncConnection.localDir.resolve(destinationChange.path)
        val destinationContentHash = JvmContentHashGenerator.computeFileHash(
            path = destinationPath,
            salt = scOps.spaceConfig.salt
        )

        val otherChanges = localChanges.filter { it.path != destinationChange.path }
        val deletions = otherChanges.filter { it.type == FileChangeType.DELETE }
        // A deleted file whose tracked content equals the new file's content is a move candidate;
        // the most recently queued one is used.
        val candidates = deletions.filter { destinationContentHash == fileStateStore.find(it.path)?.contentHash }
        val sourceChange = candidates.lastOrNull()

        if (sourceChange == null) {
            log.debug("No corresponding delete change found - not a move")
            return false
        }
        else {
            // A remote file at the destination blocks the move, and the change falls through to
            // conflict checking and upload.
            val existing = scOps.findFileByPathOrNull(destinationChange.path)
            if (existing != null) {
                log.info("Not handling '${destinationChange.path}' as move - the destination already exists on remote")
                return false
            }
        }

        log.info("Applying local move of '${sourceChange.path}' to '${destinationChange.path}' to remote")
        scOps.remoteMoveFile(sourceChange.path, destinationChange.path)

        // drop local deletion and creation changes that were caused by the move
        for (change in localChanges.filter { it.path == sourceChange.path }) {
            localChanges.remove(change)
            if (change == sourceChange) { // including the source deletion is valid (it is not deleted via API)
                break
            }
        }
        localChanges.remove(destinationChange)

        eventHandler(SyncEngineEvent(SyncEngineAction.MOVED, sourceChange.path, destinationChange.path))

        return true
    }

    /**
     * Checks whether the change is an actual modification of the file compared to its tracked state,
     * so that only actual modifications are uploaded.
     */
    private fun isRelevantChange(change: LocalChange): Boolean {
        val fileState = fileStateStore.find(change.path)
        if (change.type == FileChangeType.DELETE) {
            // Deleting an untracked file needs nothing on the remote.
            return fileState != null
        }
        val localPath = syncConnection.localDir.resolve(change.path)
        val fileSummary = try {
            PlatformFileManager.getInstance().readFileSummary(localPath)
        } catch (e: IOException) {
            // PUT changes of an unreadable path are dropped before rethrowing so they are not
            // retried forever; a NoSuchFileException then restarts the loop after 500 ms.
            localChanges.removeAll { it.path == change.path && it.type == FileChangeType.PUT }
            throw e
        }
        // An untracked file has null attributes and so always counts as relevant.
        return fileState?.attributes != fileSummary
    }

    /**
     * Returns the conflict reason if the local file is on-disk under the [path] and the remote state.
     * If that is not the case, it should be safe to just remotely overwrite the file.
     */
    private suspend fun checkForUploadConflict(scOps: SyncConnectionOperations, path: String): ConflictReason? {
        val existingFile = scOps.findFileByPathOrNull(path)
        if (existingFile != null) { // we always look at the content hash, as the metadata might just differ in the timestamp
            val fileState = fileStateStore.find(path)
            // An untracked local file colliding with an existing remote file is always a conflict.
            if (fileState == null) {
                return ConflictReason.REMOTE_CHANGE // there is a remote file with that name (we need to respect that)
            } else {
                // Differing metadata with equal content, such as only a new timestamp, is not a
                // conflict.
                if (existingFile.hash != fileState.metadata) { // remote has diverged from what we know the previous metadata was
                    if (existingFile.contentHash != fileState.contentHash) { // if the content actually differs
                        return ConflictReason.REMOTE_CHANGE
                    }
                }
            }
        }
        return null
    }

    /**
     * Determines the next local change to process: the path of a put change without deletions
     * of the same path is preferred, then the path of any put change, then the path of the
     * first change.
     *
     * @return the path
     */
    private fun determineNextLocalChangePath(): String {
        val putChanges = localChanges.filter { it.type == FileChangeType.PUT }
        for (putChange in putChanges) {
            val deletionsForPath = localChanges.filter { it.path == putChange.path && it.type == FileChangeType.DELETE }
            if (deletionsForPath.none()) {
                return putChange.path
            }
        }
        // If every PUT path also has a DELETE queued, the first PUT path is used; only when no PUT
        // is queued at all does a deletion get processed. Handling PUTs before deletions keeps a
        // deletion queued while its matching creation is checked for a move.
        return localChanges.firstOrNull { it.type == FileChangeType.PUT }?.path
            ?: localChanges.first().path
    }

    /**
     * Returns the milliseconds to wait before repeating an erroneous operation.
     */
    private fun getBackoffMillis(
        baseDelay: Int,
        errorCounter: Int,
        maxBackoffFactor: Int = 50
    ): Long {
        // The factor is errorCounter squared, capped at 50: 1 error gives 30 s, 2 give 120 s, 3
        // give 270 s, and 8 or more give 50 * 30000 = 1,500,000 ms (25 min).
        val backoffFactor = errorCounter.toDouble().pow(2).toInt()
        val time = min(backoffFactor, maxBackoffFactor) * baseDelay
        return time.toLong()
    }

    /**
     * A recent sync error and the time it occurred.
     */
    class Error(
        val exception: Exception,
        val date: Instant,
    )

    /**
     * This is what this synchronization engine is doing.
     */
    enum class SyncEngineState {
        IDLE,
        WORKING,
        ERROR_BACKOFF,
    }

}
