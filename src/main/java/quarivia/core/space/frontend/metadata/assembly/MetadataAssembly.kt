/*
 * Collects new directory and file metadata in memory on top of a base root directory, and answers
 * lookups from these pending entries before falling back to the base provider. Each
 * updateDirectory call rebuilds the chain of directories from the target up to the root and queues
 * them, so the newest root becomes currentBaseDir. flush passes that root to RebaseService,
 * verifies the resulting commit against the last flushed root, and then moves the base forward.
 */
package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.logging.PicologLogger
import quarivia.core.space.backend.metadata.verifier.MetadataVerifier
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.metadata.finder.MetadataFinder
import quarivia.core.space.frontend.metadata.rebase.RebaseService
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.millisNowUtc

/**
 * Assembles new directory and file metadata on top of a base directory
 * until it is flushed into a commit by the [flush] method.
 */
class MetadataAssembly(
  private val baseMetadataProvider: MetadataProvider,
  private val initialBaseDirectory: DirectoryMetadata,
) : MetadataProvider {
  private val log = PicologLogger.create("quarivia.core.space.frontend.metadata.assembly.MetadataAssembly")

  /** Current base dir with regard to any already flushed work. */
  private var flushedBaseDir = initialBaseDirectory

  /** The id that will be assigned to the next commit. */
  private var currentCommitId = initialBaseDirectory.commitId + 1

  /** The directories that haven't been batched up into a commit yet. */
  private val newDirs = mutableListOf<DirectoryMetadata>()

  /**
   * Files queued through addFile since the last flush. Lookups search them before the base
   * provider.
   */
  private val newFiles = mutableListOf<FileMetadata>()

  val commitId: Int
    get() = currentCommitId

  override val spaceId = baseMetadataProvider.spaceId

  val currentBaseDir: DirectoryMetadata
    /** The current base dir with regard to newly added directories. */
    get() = newDirs.lastOrNull() ?: flushedBaseDir

  val spaceConfig: SpaceConfig
    get() = initialBaseDirectory.spaceConfig!!

  suspend fun updateDirectory(
    path: DirectoryPath,
    deleteEmptyDirectories: Boolean = false,
    date: Long = millisNowUtc(),
    updater: suspend (DirectoryMetadata, (FileMetadata) -> Boolean) -> DirectoryMetadata,
  ) {
    // The leading "/" makes the first part the empty root name, and the last part is dropped. For
    // example, "a/b/" gives dirPathParts ["", "a", "b"].
    val parts = ("/$path").split("/")
    val dirPathParts = parts.subList(0, parts.size - 1)
    // The chain stops at the first missing name, so it can be shorter than dirPathParts. For a
    // missing level, getOrNull yields null and that directory is built empty.
    val oldDirChain = getDirectoriesForPath(dirPathParts)

    var newDirBuffer = ArrayList<DirectoryMetadata>()

    // Walks from the deepest directory up to the root, so each parent can point to the hash of its
    // freshly rebuilt child.
    for (dirPos in dirPathParts.size - 1 downTo 0) {

      val isLast = dirPos == dirPathParts.size - 1
      val dirName = dirPathParts[dirPos]
      val ancestorDir = oldDirChain.getOrNull(dirPos)

      if (isLast) {
        val filePath = path.toLegacyPath()
        // Rejects the update when a file already exists at this path, because files and
        // directories share one namespace.
        if (filePath.isNotEmpty()) {
          val fileFinder = this.finder()
          val existing = fileFinder.findFileByPathOrNull(filePath)
          if (existing != null) {
            throw FailedPreconditionException("File with same name '$dirName' already exists")
          }
        }
      }
      val subDirs = mutableListOf<String>().apply {
        if (ancestorDir != null) {
          addAll(ancestorDir.directories)
        }

        if (!isLast) {
          // For each ancestor, the old child hash is swapped for the rebuilt child's hash. If that
          // child was dropped as empty, only the removal happens.
          val oldSubDir = oldDirChain.getOrNull(dirPos + 1)
          if (oldSubDir != null) {
            remove(oldSubDir.hash)
          }
          val newSubDir = newDirBuffer.lastOrNull()
          if (newSubDir != null) {
            add(newSubDir.hash)
          }
        }
      }

      val dirTemplate = DirectoryMetadata(
        salt = spaceConfig.salt,
        date = date,
        name = dirName,
        directories = subDirs,
        files = ancestorDir?.files ?: listOf(),
        keyId = this.currentBaseDir.keyId,
        ancestor = if (spaceConfig.versioned) ancestorDir?.hash else null,
        spaceConfig = ancestorDir?.spaceConfig,
        commitId = this.commitId,
      )

      val metadata = if (isLast) {
        // The updater receives addFile, so any files it creates are queued and can be resolved by
        // getFile in the uniqueness check below.
        val dir = updater(dirTemplate, ::addFile)
        // Sub directories and files share one namespace
        val names = dir.directories.map { getDirectory(it).name } + dir.files.map { getFile(it).name }
        if (names.size != names.distinct().size) {
          throw FailedPreconditionException("Sub directories and files must have unique names")
        }
        dir
      } else {
        dirTemplate
      }

      if (deleteEmptyDirectories &&
        dirPos > 0 &&
        metadata.directories.isEmpty() &&
        metadata.files.isEmpty()
      ) {
        // Empty directory is dropped by never writing it to the metadata.
      } else {
        newDirBuffer.add(metadata)
      }
    }

    if (newDirBuffer.isNotEmpty()) {
      // The buffer runs from deepest to root. Only the last entry is validated as the root, and it
      // ends up last in newDirs.
      newDirBuffer.forEachIndexed { index, dir ->
        addDirectory(dir, index == newDirBuffer.size - 1)
      }
      // Each update uses up one commit id, so several updates before a flush get increasing ids.
      currentCommitId++
    }
  }

  suspend fun flush(): Commit {
    log.debug("Flushing assembled metadata")
    var rebaseService = RebaseService(this)
    val commit = rebaseService.rebase(currentBaseDir, flushedBaseDir.commitId).newCommit

    commit.verify(flushedBaseDir)

    // The pending lists are cleared only after verify returns. If verify throws, all state is left
    // as it was.
    newDirs.clear()
    newFiles.clear()
    flushedBaseDir = commit.rootDirectory
    currentCommitId = commit.commitId + 1

    return commit
  }

  /**
   * Validates the directory name and queues the directory for the next commit.
   */
  private fun addDirectory(
    directoryMetadata: DirectoryMetadata,
    isRootDir: Boolean = false,
  ): Boolean {
    validateDirectoryName(directoryMetadata, isRootDir)
    return newDirs.add(directoryMetadata)
  }

  internal fun addFile(fileMetadata: FileMetadata): Boolean {
    MetadataVerifier.validatePathName(fileMetadata.name)
    return newFiles.add(fileMetadata)
  }

  fun finder() = MetadataFinder(this, currentBaseDir)

  override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? =
    newDirs.firstOrNull { it.hash == hash } ?: baseMetadataProvider.getDirectoryOrNull(hash)

  override suspend fun getFileOrNull(hash: String): FileMetadata? =
    newFiles.firstOrNull { it.hash == hash } ?: baseMetadataProvider.getFileOrNull(hash)

  private suspend fun getDirectoriesForPath(
    dirPathParts: List<String>,
  ): List<DirectoryMetadata> {
    val dirs = mutableListOf<DirectoryMetadata>()
    for (i in dirPathParts.indices) {
      val dirName = dirPathParts[i]
      if (i == 0) {
        dirs.add(currentBaseDir)
        continue
      }

      val dir = dirs.last().directories.map { getDirectory(it) }
        .firstOrNull { it.name == dirName } ?: break
      dirs.add(dir)
    }
    return dirs
  }

  private fun validateDirectoryName(dir: DirectoryMetadata, isRootDir: Boolean) {
    // The root must carry the empty name; every other directory goes through the path name check.
    if (isRootDir) {
      if (dir.name != "") {
        throw InvalidArgumentException("Root directory name must be the empty string")
      }
    } else {
      MetadataVerifier.validatePathName(dir.name)
    }
  }
}
