/*
 * Stages edits to a space's metadata in an in-memory MetadataAssembly and sends them back through
 * putMetadata. init must run before anything else: it loads the root directory from the cache,
 * builds a provider over it and wraps both in the assembly that lookups and edits use. Each copy,
 * move and delete runs an action against the assembly and, when autoCommit is set, commits at
 * once; otherwise changes build up until commit is called. commit flushes the assembly, sends the
 * changes with the current root hash, then adopts the new root and rebuilds the assembly over it.
 */
package quarivia.core.space.frontend

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant
import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.Space
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.metadata.assembly.MetadataAssembly
import quarivia.core.space.frontend.metadata.assembly.actions.CopyDirectoryAction
import quarivia.core.space.frontend.metadata.assembly.actions.CopyFileAction
import quarivia.core.space.frontend.metadata.assembly.actions.DeleteFileAction
import quarivia.core.space.frontend.metadata.assembly.actions.MoveDirectoryAction
import quarivia.core.space.frontend.metadata.assembly.actions.MoveFileAction
import quarivia.core.space.frontend.metadata.cache.MetadataCache
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.frontend.path.Path
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig

class SpaceTransaction(
    val space: Space,
    internal val autoCommit: Boolean,
    private val metadataCache: MetadataCache,
    private val putMetadata: suspend (PutMetadataRequest) -> PutMetadataResponse,
    val spaceContentBackend: SpaceContentBackend,
) {
    private val log = PicologLogger.create("quarivia.core.space.frontend.SpaceTransaction")

    val spaceId = space.id

    /**
     * Read when each delete or move action is created, so changing it affects only later calls,
     * not already staged ones.
     */
    var deleteEmptyDirectories = true

    /**
     * These three lateinit fields are set by init; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var currentRootDirectory: DirectoryMetadata
    private lateinit var spaceMetadataProvider: MetadataProvider
    /**
     * Replaced by commit, so holding on to an old reference gives a stale view of the space.
     */
    lateinit var assembly: MetadataAssembly


    /**
     * Reads assembly on every access, so callers always get the current assembly, including
     * changes that are staged but not yet committed.
     */
    val metadataProvider: MetadataProvider
        get() = assembly

    suspend fun init() {
        log.debug("Initializing space transaction (space: ${spaceId})")
        currentRootDirectory = metadataCache.getDirectory(spaceId, space.rootDirectoryHash)
        spaceMetadataProvider = metadataCache.createSpaceMetadataProvider(spaceId, currentRootDirectory)
        assembly = MetadataAssembly(spaceMetadataProvider, currentRootDirectory)
    }

    /**
     * Throws NullPointerException if the current root directory carries no space config.
     */
    val spaceConfig: SpaceConfig
        get() = currentRootDirectory.spaceConfig!!

    suspend fun getDirectory(hash: String): DirectoryMetadata = assembly.getDirectory(hash)

    suspend fun getFile(hash: String): FileMetadata = assembly.getFile(hash)

    suspend fun findDirectoryByPathOrNull(path: String): DirectoryMetadata? =
        assembly.finder().findDirectoryByPathOrNull(DirectoryPath.legacy(path))

    @Suppress("SameParameterValue")
    suspend fun findDirectoryByPath(path: String): DirectoryMetadata =
        findDirectoryByPathOrNull(path)
            ?: throw IllegalArgumentException("Directory '$path' not found")

    suspend fun findFileByPathOrNull(path: String): FileMetadata? =
        assembly.finder().findFileByPathOrNull(path)

    suspend fun findFileByPath(path: String): FileMetadata = findFileByPathOrNull(path)
        ?: throw IllegalArgumentException("File $path not found")

    /**
     * Gives the last committed root, not one reflecting staged changes.
     */
    val rootDirectory: DirectoryMetadata get() = currentRootDirectory

    /**
     * This will walk through the root directories' ancestors and find the recent Directory
     * which is older or equal to the specified Date.
     *
     * @param date the Specified Date
     * @return the recent root directory which is older or equal to the passed date. or null if there is none (older than first backup)
     */
    suspend fun getRootDirectoryAtDate(
        date : Instant,
    ) : DirectoryMetadata? {
        var rootDir = rootDirectory

        // Root dates are compared as epoch milliseconds; for roots dated 300, 200 and 100 and a
        // date of 250, the walk steps from 300 to 200 and stops there.
        while(rootDir.date > date.toEpochMilliseconds()){
            // Reaching a root with no ancestor while it is still newer than the date ends the walk
            // with null, as for a date of 50 in the example above.
            rootDir = getDirectory(rootDir.ancestor ?: (return null))
        }

        return rootDir
    }

    suspend fun putDirectory(path: String): DirectoryMetadata = putDirectory(DirectoryPath.legacy(path))

    suspend fun putDirectory(path: DirectoryPath): DirectoryMetadata =
        withContext(CoroutineName("tx-putDirectory"), PutDirectoryInTransaction(path, this))

    suspend fun deleteDirectory(path: String) = deleteDirectory(DirectoryPath.legacy(path))

    suspend fun deleteDirectory(
        path: DirectoryPath
    ) {
        withContext(CoroutineName("tx-deleteDirectory"), DeleteDirectoryInTransaction(path, this))
    }

    suspend fun putFile(
        path: FilePath,
        fileInfo: FileInformation,
        loadContent: suspend () -> Flow<ByteArray>,
        progressCallback : (Double) -> Unit,
    ): FileMetadata {
        // Content is keyed by the committed root's keyId together with the content hash.
        val keyId = rootDirectory.keyId

        // loadContent is called only when the content is missing, so callers can postpone reading
        // the data until it is really needed.
        if (spaceContentBackend.isContentUploaded(spaceId, keyId, fileInfo.contentHash)) {
            log.debug("File content is already uploaded")
        } else {
            val content = loadContent()
            spaceContentBackend.uploadContent(spaceId, keyId, fileInfo.contentHash, content, progressCallback)
        }
        // The metadata is staged only after the upload call has returned.
        return putFile(path, fileInfo)
    }

    suspend fun putFile(
        path: FilePath,
        fileInfo: FileInformation,
    ): FileMetadata = withContext(CoroutineName("tx-putFile"), PutFileInTransaction(path, fileInfo, this))

    suspend fun deleteFile(path: String) = deleteFile(FilePath(path))

    suspend fun deleteFile(path: FilePath) = withContext(CoroutineName("tx-deleteFile")) {
        val existingFile = assembly.finder().findFileByPathOrNull(path)

        // A missing file is a silent no-op: nothing is staged and no commit runs.
        if (existingFile == null) {
            // TODO decide if this is okay, or should actually throw
        } else {
            val action = DeleteFileAction(path, deleteEmptyDirectories)

            action.execute(assembly)

            if (autoCommit) {
                commit()
            }
        }
    }

    suspend fun copyDirectory(sourcePath: String, destinationPath: String) =
        copyDirectory(DirectoryPath.legacy(sourcePath), DirectoryPath.legacy(destinationPath))

    /**
     * Copies the source Directory to the destination path.
     */
    suspend fun copyDirectory(sourcePath: DirectoryPath, destinationPath: DirectoryPath) {
        val action = CopyDirectoryAction(sourcePath, destinationPath)
        action.execute(assembly)
        if (autoCommit) {
            commit()
        }
    }

    suspend fun copyFile(sourcePath: String, destinationPath: String) =
        copyFile(FilePath(sourcePath), FilePath(destinationPath))


    suspend fun copyFile(sourcePath: FilePath, destinationPath: FilePath) {
        val action = CopyFileAction(sourcePath, destinationPath)
        action.execute(assembly)
        if (autoCommit) {
            commit()
        }
    }

    suspend fun moveDirectory(sourcePath: String, destinationPath: String) =
        moveDirectory(DirectoryPath.legacy(sourcePath), DirectoryPath.legacy(destinationPath))

    /**
     * Moves an existing Directory at the source path to the specified destination path.
     */
    suspend fun moveDirectory(sourcePath: DirectoryPath, destinationPath: DirectoryPath) {
        val action = MoveDirectoryAction(sourcePath, destinationPath, deleteEmptyDirectories)
        action.execute(assembly)
        if (autoCommit) {
            commit()
        }
    }

    suspend fun moveFile(
        sourcePath: String,
        destinationPath: String,
        allowReplaceExisting: Boolean = false
    ): FileMetadata {
        moveFile(FilePath(sourcePath), FilePath(destinationPath), allowReplaceExisting)
        // The lookup goes through the current assembly, which after an auto-commit is already the
        // one rebuilt over the new root.
        return assembly.finder().findFileByPath(destinationPath)
    }

    suspend fun moveFile(
        sourcePath: FilePath,
        destinationPath: FilePath,
        allowReplaceExisting: Boolean = false
    ) {
        val action = MoveFileAction(sourcePath, destinationPath, allowReplaceExisting, deleteEmptyDirectories)
        action.execute(assembly)
        if (autoCommit) {
            commit()
        }
    }

    suspend fun moveIntoFolder(sourcePath: Path, destinationParentDir: DirectoryPath){
        log.debug("Moving '${sourcePath}' into folder '${destinationParentDir}'")
        when (sourcePath) {
            is DirectoryPath -> {
                // The name is appended directly to the parent's string form with no separator
                // added; the directory form ends in a slash, and the move never replaces an
                // existing target.
                val destinationPath = DirectoryPath("${destinationParentDir}${sourcePath.name}/")
                moveDirectory(sourcePath, destinationPath)
            }
            is FilePath -> {
                val destinationPath = FilePath("${destinationParentDir}${sourcePath.name}")
                moveFile(sourcePath, destinationPath)
            }
        }
    }

    suspend fun copyIntoFolder(
        sourceKey : String,
        destinationParentDirPath : String,
        createWithCopyInNameIfExisting : Boolean,
    ) {
        log.debug("Copying '${sourceKey}' into folder '${destinationParentDirPath}'")
        // A trailing slash on the key is what marks it as a directory.
        val isDirectory = sourceKey.endsWith("/")

        if (isDirectory) {
            // For "a/b/" the split gives ["a", "b", ""], dropping the empty tail leaves "b" as the
            // name.
            val directoryName = sourceKey.split("/").dropLast(1).last()
            // Joined with "/" unless the parent is empty: parent "x" and name "b" give "x/b", an
            // empty parent gives just "b".
            var destinationPath = if (destinationParentDirPath.isNotEmpty()) "${
                destinationParentDirPath
            }/${directoryName}" else directoryName

            if (createWithCopyInNameIfExisting) {
                // Each clash appends another suffix, so "x/b" becomes "x/b_copy", then
                // "x/b_copy_copy"; the checks go through the assembly and so also see staged
                // changes.
                while (findDirectoryByPathOrNull(destinationPath) != null) {
                    destinationPath += "_copy"
                }
            }
            copyDirectory(
                sourceKey,
                destinationPath
            )
        } else {
            val fileName = sourceKey.split("/").last()
            var destinationPath = if (destinationParentDirPath.isNotEmpty()) "${
                destinationParentDirPath
            }/${fileName}" else fileName

            if (createWithCopyInNameIfExisting) {
                // Repeats until the name is free, so a second clash on "docs/a.txt" yields
                // "docs/a_copy_copy.txt".
                while (findFileByPathOrNull(destinationPath) != null) {
                    destinationPath = this.addCopyToFileName(destinationPath)
                }
            }

            copyFile(
                sourceKey,
                destinationPath
            )
        }
    }

    /**
     * Only the last path segment is checked for a dot, so a dotted folder such as "v1.2/readme"
     * becomes "v1.2/readme_copy" rather than having the suffix put inside the folder name.
     */
    private fun addCopyToFileName(destinationPath: String): String {
        // A file name without an extension just gets the suffix appended
        if ('.' !in destinationPath.substringAfterLast("/")) {
            return "${destinationPath}_copy"
        }
        // Splits at the last dot only: "docs/report.pdf" becomes "docs/report_copy.pdf" and
        // "archive.tar.gz" becomes "archive.tar_copy.gz".
        val fileType = destinationPath.substringAfterLast(".")
        val pathWithoutType = destinationPath.substringBeforeLast(".")

        return "${pathWithoutType}_copy.${fileType}"
    }

    suspend fun commit() {
        // Collects the directories and files staged since the assembly was created.
        val changes = assembly.flush()

        // The current root hash is sent as the base the changes were built on.
        val request = PutMetadataRequest(
            spaceId,
            currentRootDirectory.hash,
            changes.directories,
            changes.files
        )

        try {
            log.trace("request: $request")

            val putResponse = putMetadata(request)

            // Takes the first staged directory as the new root, so flush must put the root first;
            // if no directories were staged, first() throws NoSuchElementException before any
            // local state changes.
            currentRootDirectory = request.directories.first()
            // A fresh assembly over the new root starts with no staged changes.
            assembly = MetadataAssembly(spaceMetadataProvider, currentRootDirectory)

            // The cache is written only after putMetadata has returned; if the call throws, the
            // root directory and the cache keep their earlier values.
            metadataCache.storeMetadata(spaceId, changes.directories, changes.files)
            metadataCache.setLastFetchedSpace(putResponse.space)

            log.debug("Committed changes successfully (new root: ${currentRootDirectory.hash}, commitId: ${currentRootDirectory.commitId})")
        } catch (e: ConcurrentSpaceModificationException) {
            throw e
        }
    }
}
