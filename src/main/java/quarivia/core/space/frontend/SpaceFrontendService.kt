/*
 * Manages spaces through a backend and keeps a local metadata cache in step with it. Before a
 * transaction or history browser is opened, ensureAllMetadataAvailable fetches only the commits
 * newer than the cached root. It pulls them page by page through loadCommits, verifies them,
 * stores them in the cache and records the returned Space as the last fetched one. For versioned
 * spaces, fetchMetadata checks that the new commits link to cached history; if they do not,
 * resetHistory reloads commits from the last attested commit. cloneSpace depends on a
 * non-auto-committing transaction to find the root directory at a given date.
 */
package quarivia.core.space.frontend

import kotlinx.datetime.Instant
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.history.HistoryBrowser
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.millisNowUtc
import quarivia.hashGenerator

class SpaceFrontendService(
    private val metadataCache: MetadataCache,
    private val spaceBackend: SpaceBackend,
    private val spaceContentBackend: SpaceContentBackend
) {

    private val log = PicologLogger.create("quarivia.core.space.frontend.SpaceFrontendService")

    suspend fun createSpace(encrypted: Boolean, versioned: Boolean): Space {
        log.debug("Creating space (encrypted: $encrypted, versioned: $versioned)")

        // Create and upload new root directory
        val salt = hashGenerator.createSalt(256)
        // The new root starts the chain at commitId 0 with no ancestor and is the directory that
        // carries spaceConfig; keyId is 0 only for encrypted spaces, and the directory and the
        // config share one salt.
        val rootDir = DirectoryMetadata(
            salt = salt,
            date = millisNowUtc(),
            files = emptyList(),
            directories = emptyList(),
            keyId = if (encrypted) 0 else null,
            name = "",
            ancestor = null,
            spaceConfig = SpaceConfig(
                versioned = versioned,
                encrypted = encrypted,
                salt = salt
            ),
            commitId = 0
        )

        // Checked as the first root of a chain, with no previous root, before anything is sent to
        // the backend.
        MetadataVerifier.verifyRootDirectoryChain(rootDir, oldRoot = null)
        val request = CreateSpaceRequest(root = rootDir)

        // Destructuring takes the first component of the backend response, which is used as the
        // created Space.
        val (space) = spaceBackend.createSpace(request)
        log.info("Space created (ID: ${space.id}, root: ${space.rootDirectoryHash})")
        return space
    }

    suspend fun cloneSpace(srcSpaceId: Int, date: Instant): Space {
        // The transaction is used only to fetch metadata and look up the root at the date;
        // autoCommit is false.
        val srcTx = startTransaction(srcSpaceId, autoCommit = false)

        val desiredRootDir = srcTx.getRootDirectoryAtDate(date)
        ?: throw NotFoundException("Cannot find data for date $date")

        // The commit after the one that was current at the date, e.g. a root at commit 4 gives 5.
        val toCommitId = desiredRootDir.commitId + 1

        log.debug("Cloning space (srcSpaceId: $srcSpaceId, toCommitId: $toCommitId)")

        val (space) = spaceBackend.cloneSpace(CloneSpaceRequest(srcSpaceId, toCommitId))
        log.info("Space cloned (ID: ${space.id})")
        return space
    }

    suspend fun loadSpace(): Space {
        val spaces = listSpaces()
        // Exactly one space is returned as is, zero raises NotFoundException, and two or more need
        // an explicit ID.
        if (spaces.count() == 1) return spaces.first()
        if (spaces.isEmpty()) throw NotFoundException("No space exists")
        throw FailedPreconditionException("${spaces.count()} spaces found. Please specify the space ID.")
    }

    /**
     * Fetches the whole list from the backend and filters it by ID locally.
     */
    suspend fun loadSpace(spaceId: Int): Space = listSpaces()
        .firstOrNull { it.id == spaceId } ?: throw NotFoundException("Space '$spaceId' not found")

    suspend fun listSpaces(): List<Space> {
        log.debug("Listing spaces")

        return spaceBackend.listSpaces(ListSpacesRequest()).spaces
    }

    suspend fun startTransaction(space: Space): SpaceTransaction = startTransaction(space.id)

    /**
     * Starts a new transaction. This is also the point where directory and file metadata will be retrieved
     */
    suspend fun startTransaction(spaceId: Int, autoCommit: Boolean = true): SpaceTransaction {
        // Brings the cache up to date first; the Space returned by the fetch is the state the
        // transaction works on.
        val space = ensureAllMetadataAvailable(spaceId)

        return SpaceTransaction(
            space, autoCommit,
            metadataCache,
            PutMetadataOnBackend(spaceBackend),
            spaceContentBackend,
        ).also { it.init() }
    }

    /**
     * Opens a history browser
     *
     * @param baseDir is the directory on which to start browsing. By default it is the root directory.
     */
    suspend fun openHistoryBrowser(spaceId: Int, baseDir: DirectoryMetadata? = null): HistoryBrowser {
        // The returned Space is ignored; the call is made so that the cache, which
        // getCurrentRootDirectory and the metadata provider read, is current.
        ensureAllMetadataAvailable(spaceId)

        val baseDirectory = baseDir ?: getCurrentRootDirectory(spaceId)

        return HistoryBrowser(
            baseDirectory,
            metadataCache.createSpaceMetadataProvider(spaceId, baseDirectory)
        )
    }

    suspend fun cleanCache(spaceId: Int) {
        log.info("Cleaning metadata cache for space $spaceId")
        metadataCache.deleteAllOfSpace(spaceId)
    }

    private suspend fun getCurrentRootDirectory(spaceId: Int): DirectoryMetadata {
        val lastFetchedSpace = metadataCache.getLastFetchedSpace(spaceId)

        // Uses the non-null lookup, so a fetch must have happened earlier; openHistoryBrowser
        // guarantees this.
        return metadataCache.getDirectory(spaceId, lastFetchedSpace.rootDirectoryHash)
    }

    private suspend fun ensureAllMetadataAvailable(spaceId: Int): Space {
        val lastFetchedSpace = metadataCache.getLastFetchedSpaceOrNull(spaceId)

        // This holds when nothing is cached for the space or the cached space has no root;
        // everything is then loaded from commit 0.
        if (lastFetchedSpace?.rootDirectoryHash == null) {
            log.debug("No metadata fetched yet")
            return fetchMetadata(spaceId, fromCommitId = 0, lastFetchedSpace = null)
        }

        val latestFetchedRoot = metadataCache.getDirectory(spaceId, lastFetchedSpace.rootDirectoryHash)

        // Only fetch subsequent commits, since older commits are irrelevant
        return fetchMetadata(spaceId, fromCommitId = latestFetchedRoot.commitId.inc(), lastFetchedSpace)
    }

    // Loads new commits (verified), resets the history if it was changed and stores everything in the cache
    private suspend fun fetchMetadata(spaceId: Int, fromCommitId: Int, lastFetchedSpace: Space?): Space {
        log.debug("Fetching metadata (space: $spaceId), fromCommitId: $fromCommitId, latestAttestedCommitId: ${lastFetchedSpace?.latestAttestedCommitId})")

        // Load all commits
        val result = loadCommits(spaceId, fromCommitId, null)
        val space = result.space

        // Only versioned spaces keep a commit chain whose continuity can be checked.
        if (space.versioned) {
            if (result.directories.isNotEmpty()) {
                val oldestRootDir = result.oldestRootDir

                // Commit 0 is the first root, so nothing can come before it; any later oldest root
                // counts as known only if its ancestor is already cached.
                val historyIsKnown = if (oldestRootDir.commitId == 0) {
                    true
                } else {
                    metadataCache.getDirectoryOrNull(spaceId, oldestRootDir.ancestor!!) != null
                }

                if (!historyIsKnown) {
                    resetHistory(spaceId, lastFetchedSpace?.latestAttestedCommitId, oldestRootDir)
                }
            } else if (result.space.rootDirectoryHash != lastFetchedSpace?.rootDirectoryHash) {
                resetHistory(spaceId, lastFetchedSpace?.latestAttestedCommitId, oldestRootDir = null)
            }
        }

        // Runs after any resetHistory, so the reloaded commits are stored before the new ones.
        metadataCache.storeMetadata(spaceId, result.directories, result.files)
        // Recorded last: if loading, verifying or storing throws, the previous last-fetched space
        // remains in place.
        metadataCache.setLastFetchedSpace(space)

        log.debug("Fetch completed (up to commit: ${space.commitId}, hash: ${space.rootDirectoryHash})")

        return space
    }

    // Load the latest changes since latest attested commit
    private suspend fun resetHistory(
        spaceId: Int,
        latestAttestedCommitId: Int?,
        oldestRootDir: DirectoryMetadata?
    ) {
        log.debug("Changed history detected (space: $spaceId). Resetting to last attested commit $latestAttestedCommitId")

        // For example, an attested commit 3 loads from 4, and no attested commit loads from 0;
        // toCommitId is the oldest new root's commit, or open-ended when it is null.
        val fromCommitId = latestAttestedCommitId?.inc() ?: 0
        val toCommitId = oldestRootDir?.commitId
        val forkedResult = loadCommits(spaceId, fromCommitId, toCommitId)
        metadataCache.storeMetadata(spaceId, forkedResult.directories, forkedResult.files)
    }

    class LoadCommitsResult(
        val space: Space,
        val directories: List<DirectoryMetadata>,
        val files: List<FileMetadata>
    ) {

        val oldestRootDir
            get() = run {
                // Starts at the directory whose hash is the space's current root and follows
                // ancestor links while the ancestor is in this batch, ending at the earliest root
                // it can reach.
                var currentRootDir = directories.first { it.hash == space.rootDirectoryHash }

                while (directories.any { it.hash == currentRootDir.ancestor }) {
                    currentRootDir = directories.first { it.hash == currentRootDir.ancestor }
                }

                currentRootDir
            }
    }

    private suspend fun loadCommits(spaceId: Int, fromCommitId: Int, toCommitId: Int?): LoadCommitsResult {
        val responses = mutableListOf<LoadMetadataResponse>()
        var continuationToken: String? = null

        // Keeps requesting pages with the same range, passing the previous token, until the
        // backend returns no continuation token.
        do {
            log.debug("Loading commits from $fromCommitId to $toCommitId with continuationToken '$continuationToken' (space: $spaceId)")

            val request = LoadMetadataByCommitRequest(spaceId, fromCommitId, toCommitId, continuationToken)
            val response = spaceBackend.loadMetadataByCommit(request)
            responses.add(response)

            continuationToken = response.continuationToken
        } while (continuationToken != null)

        // The space from the final page is taken as the current state.
        val space = responses.last().space
        val directories = responses.flatMap { it.directories }
        val files = responses.flatMap { it.files }

        if (directories.isNotEmpty()) {
            // The spaceConfig of the first directory that has one is used to verify every
            // directory and file in the batch.
            val rootDir = directories.find { it.spaceConfig != null } ?: throw Exception("Root dir missing in loadCommits")
            val spaceConfig = rootDir.spaceConfig!!

            directories.forEach { MetadataVerifier.verifyDirectory(it, spaceConfig) }
            files.forEach { MetadataVerifier.verifyFile(it, spaceConfig) }
        }

        log.debug("Received ${directories.size} directories, ${files.size} files (space: $spaceId)")

        return LoadCommitsResult(space, directories, files)
    }
}
