/*
 * Persists space records in an object store: a newline-separated list of space ids under one key,
 * one JSON attributes object per space, and a counter object for allocating ids. Mutating
 * operations run inside withWriteLock, an advisory lock kept in a shared lock object that holds
 * the writer's client name and a millisecond timestamp. A writer claims the lock once it is absent
 * or older than a minute, pauses, re-reads it to confirm it still owns it, runs the action and
 * then deletes the lock. Reads go straight to the store without taking the lock.
 */
package quarivia.core.space.backend.metadata.repository

import com.quarivia.objectstore.ObjectStore
import java.util.ConcurrentModificationException
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.until
import kotlinx.serialization.json.Json
import quarivia.core.logging.PicologLogger
import quarivia.core.repository.QueryParams
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.util.error.AlreadyExistsException

class ObjectStoreSpaceRepository(
    private val clientName: String,
    private val objectStore: ObjectStore,
    private val writeLockVerificationPause: Long = 0
) : SpaceRepository {

    private val log = PicologLogger.create(this::class.qualifiedName)

    private val attributesFilename = "attributes.json"
    private val spaceIdSequencePath = "space_id_sequence"
    private val spaceListPath = "spaces"
    private val lockFilePath = "lock"

    // Used for internal synchronization protocol. Will be null if no access failure has occurred.
    private var lockFileAccessFailureTime: Long? = null

    override suspend fun insert(entity: Space) {
        withWriteLock {
            entity.name?.let {
                // The duplicate-name check runs only for named spaces and only among the same
                // user's spaces; it runs under the lock, so two inserts cannot both pass it at
                // once.
                if (findAll().any { it.userId == entity.userId && it.name == entity.name }) {
                    throw AlreadyExistsException("Space with name '${entity.name}' already exists")
                }
            }

            val spaces = objectStore.getObjectAsByteArrayOrNull(spaceListPath)?.decodeToString() ?: ""
            // Ids are appended with a trailing newline, e.g. "3\n" plus id 7 gives "3\n7\n".
            val newList = "$spaces${entity.id}\n"
            objectStore.putObject(spaceListPath, newList.encodeToByteArray())

            putSpaceJson(entity)
        }
    }

    override suspend fun deleteSpace(spaceId: Int) {
        withWriteLock {
            val spaces = objectStore.getObjectAsByteArrayOrNull(spaceListPath)?.decodeToString() ?: ""
            // Blank entries are dropped because the trailing newline makes lines() return an empty
            // last element.
            val lines = spaces.lines().filter { it != "" }.map { it.toInt() }
            val newLines = lines.filterNot { it == spaceId }
            // Removing 7 from "3\n7\n" writes "3\n"; removing the only id writes "\n", which
            // findAll reads as an empty list.
            val newList = newLines.joinToString("\n") + "\n"
            objectStore.putObject(spaceListPath, newList.encodeToByteArray())
        }
        // The attributes object is deleted after the lock is released; by then the id is already
        // gone from the list, so findAll no longer tries to load it.
        objectStore.deleteObject(getAttributesFilePath(spaceId))
    }

    override suspend fun loadSpaceOrNull(spaceId: Int): Space? {
        // A missing attributes object yields null, while malformed JSON throws from
        // decodeFromString.
        val spaceJson = objectStore.getObjectAsByteArrayOrNull(getAttributesFilePath(spaceId)) ?: return null

        return Json.decodeFromString<Space>(spaceJson.decodeToString())
    }

    override suspend fun findSpacesByUserId(userId: Int) = findAll().filter { it.userId == userId }

    override suspend fun findSpaceByUserIdAndName(userId: Int, name: String) =
        findAll().firstOrNull { it.userId == userId && it.name == name }

    override suspend fun findAll(): List<Space> {
        val spaces = objectStore.getObjectAsByteArrayOrNull(spaceListPath)?.decodeToString() ?: ""
        // Makes one loadSpace call per listed id, so the cost grows with the number of spaces.
        return spaces.lines().filter { it != "" }.map { loadSpace(it.toInt()) }
    }

    override suspend fun findWhere(where: QueryParams): List<Space> {
        throw UnsupportedOperationException()
    }

    override suspend fun updateSpace(
        spaceId: Int,
        currentRootDirectoryHash: String,
        newRootDirectory: DirectoryMetadata,
        filesDelta: Int,
        directoriesDelta: Int,
        contentSizeDelta: Long
    ) = withWriteLock {
        val org = loadSpace(spaceId)
        // Optimistic check: the caller passes the root hash its change was based on, and a
        // mismatch throws before anything is written.
        if (org.rootDirectoryHash != currentRootDirectoryHash) {
            throw ConcurrentModificationException("Space $spaceId is not at expected root directory hash $currentRootDirectoryHash")
        }

        // Totals are shifted by the deltas, e.g. filesTotal 10 with filesDelta -2 becomes 8; the
        // name is taken from spaceConfig and becomes null when spaceConfig is null.
        val updated = org.copy(
            rootDirectoryHash = newRootDirectory.hash,
            commitId = newRootDirectory.commitId,
            name = newRootDirectory.spaceConfig?.name,
            filesTotal = org.filesTotal + filesDelta,
            directoriesTotal = org.directoriesTotal + directoriesDelta,
            contentSizeTotal = org.contentSizeTotal + contentSizeDelta
        )

        putSpaceJson(updated)

        updated
    }

    override suspend fun updateLatestAttestedCommitId(
        spaceId: Int,
        currentRootDirectoryHash: String,
        latestAttestedCommitId: Int
    ) = withWriteLock {
        val org = loadSpace(spaceId)
        if (org.rootDirectoryHash != currentRootDirectoryHash) {
            throw ConcurrentModificationException("Space $spaceId is not at expected root directory hash $currentRootDirectoryHash")
        }

        // Only the attested commit id changes, guarded by the same root-hash check as updateSpace.
        val updated = org.copy(latestAttestedCommitId = latestAttestedCommitId)

        putSpaceJson(updated)
    }

    override suspend fun update(entity: Space) {
        TODO("Not yet implemented")
    }

    override suspend fun loadNextId(): Int = withWriteLock {
        // An absent counter starts at 0: the first call writes "1" and returns 0, and the next
        // call returns 1.
        val nextId = objectStore.getObjectAsByteArrayOrNull(spaceIdSequencePath)?.decodeToString()?.toInt() ?: 0
        objectStore.putObject(spaceIdSequencePath, "${nextId + 1}".encodeToByteArray())
        nextId
    }

    // Works if the given client name is unique and no other client with the same name is running at the same time
    private suspend fun <T> withWriteLock(action: suspend () -> T): T {
        while (true) {
            createWriteLockFile(60000)

            // The pause ranges from 0.4 to 2.4 times writeLockVerificationPause, e.g. 400 to 2400
            // ms for 1000. When clients write the lock at nearly the same moment, only the last
            // write survives, and the other clients see a foreign name on re-reading.
            delay((writeLockVerificationPause * (0.2 + Random.nextDouble()) * 2).toLong())
            val lockContent = objectStore.getObjectAsByteArrayOrNull(lockFilePath)?.decodeToString()
            // Matching the name followed by ", " keeps client "a" from matching a lock written by
            // client "ab".
            val lockStatusOk = lockContent?.startsWith("$clientName, ") ?: false
            if (!lockStatusOk) {
                log.warn("Write lock was taken away by '${lockContent ?: "unknown"}'. Will try again ...")
                // Retrying loops back to createWriteLockFile, which waits for the other holder's
                // lock.
                continue
            }

            var result: T
            try {
                result = action()
            } catch (e: Throwable) {
                objectStore.deleteObject(lockFilePath)
                throw e
            }

            objectStore.deleteObject(lockFilePath)

            return result
        }
    }

    private suspend fun createWriteLockFile(timeout: Long) {
        val checkInterval = 5 * 1000
        // With a 60000 ms timeout this makes 12 checks, each waiting 5 s, before giving up.
        for (i in 0 until timeout / checkInterval) {
            val lockAge = objectStore.getObjectAsByteArrayOrNull(lockFilePath)?.decodeToString()?.let { getLockAge(it) }
            // A lock older than 60 s is treated as abandoned and overwritten directly.
            if (lockAge != null && lockAge < (60 * 1000)) {
                // Lock exists and is not expired yet
                log.debug("Waiting for existing write lock to be released ...")
                delay(checkInterval.toLong())
            } else {
                val timestamp = Clock.System.now()
                val content = "$clientName, ${timestamp.toEpochMilliseconds()}"
                objectStore.putObject(lockFilePath, content.encodeToByteArray())
                return
            }
        }
        throw Exception("Failed to acquire write lock after $timeout ms")
    }


    // Returns the age of the lock file, or the time since the lock content first failed to be read.
    private fun getLockAge(lockContent: String): Long {
        return try {
            val parts = lockContent.split(",")
            // Expects "name, millis"; a missing comma or a non-numeric timestamp throws and is
            // handled below.
            val timestampString = parts[1].trim()
            val timestamp = Instant.fromEpochMilliseconds(timestampString.toLong())
            val lockAge = timestamp.until(Clock.System.now(), DateTimeUnit.MILLISECOND)
            // Clearing the failure time lets a later unreadable lock start its own timer.
            lockFileAccessFailureTime = null
            lockAge
        } catch (e: Exception) {
            log.warn("Unable to read lock content '$lockContent'")
            if (lockFileAccessFailureTime == null) {
                lockFileAccessFailureTime = Clock.System.now().toEpochMilliseconds()
            }
            // Unreadable content ages from its first failed read: the first call returns 0, and
            // after a minute the lock counts as expired.
            Clock.System.now().toEpochMilliseconds() - (lockFileAccessFailureTime ?: 0)
        }
    }

    private suspend fun putSpaceJson(space: Space) {
        val attributesJson = Json.encodeToString(space)
        objectStore.putObject(getAttributesFilePath(space.id), attributesJson.encodeToByteArray())
    }

    /**
     * For example, id 7 maps to "7/attributes.json".
     */
    private fun getAttributesFilePath(spaceId: Int) = "$spaceId/$attributesFilename"

}
