/*
 * Performs the per-file operations of one sync connection between a local directory and a
 * directory inside a space, all through the single SpaceTransaction `tx`. Paths arrive relative to
 * localDir and are mapped to space paths by prepending `prefix`. Uploads, deletions, downloads and
 * moves each record the resulting hash, content hash and file attributes in fileStateStore, keyed
 * by the unprefixed path. Most of them report start, done or failed events to eventHandler.
 * Uploads and moves emit a DELETE LocalChange when the local file vanished meanwhile, and
 * downloads move locally modified files aside before overwriting them.
 */
package quarivia.sync.syncconnection

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SpaceConfig
import quarivia.storage.differ.StorageDiffer
import quarivia.storage.differ.StorageFileChange
import quarivia.sync.SyncEngine.LocalChange
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent
import quarivia.sync.filestate.FileStateStore
import quarivia.sync.io.PlatformFileManager
import quarivia.sync.io.SpaceTransactionFileOps
import quarivia.sync.localwatch.FileChangeType

class SyncConnectionOperations(
    private val clientName: String,
    private val eventHandler: (SyncEngineEvent) -> Unit = {},
    private val fileStateStore: FileStateStore,
    private val syncConnection: SyncConnection,
    val tx: SpaceTransaction,
    private val emitChange: (LocalChange) -> Unit,
) {

  private val log: Logger = LoggerFactory.getLogger(javaClass)
  private val conflictDateFormatter = createLocalDateFormatter()
  // An empty spaceDir means the space root, so paths pass through unchanged; otherwise spaceDir
  // "docs" and path "a.txt" give "docs/a.txt" with no leading slash.
  private val prefix = if (syncConnection.spaceDir == "") "" else "${syncConnection.spaceDir}/"

  val spaceConfig: SpaceConfig get() = tx.spaceConfig

  suspend fun getBaseDirectory(): DirectoryMetadata =
      tx.findDirectoryByPath(syncConnection.spaceDir)

  suspend fun findFileByPathOrNull(path: String): FileMetadata? =
      tx.findFileByPathOrNull(prefix + path)

  // Both arguments are directory hashes looked up in this transaction, and the sequence describes
  // how the first tree differs from the second.
  suspend fun getFileChanges(fromDirHash: String, toDirHash: String): Sequence<StorageFileChange> =
      StorageDiffer()
          .computeDiff(
              tx,
              tx.getDirectory(fromDirHash),
              tx.getDirectory(toDirHash),
          )

  // A vanished local file ends as UPLOAD_FAILED without propagating, while
  // ConcurrentSpaceModificationException is reported and then rethrown to the caller.
  suspend fun uploadFile(path: String) {
    val localPath = syncConnection.localDir.resolve(path)
    eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_START, path))
    try {
      val spacePath = "$prefix$path"
      log.info("Uploading '$path'")
      with(SpaceTransactionFileOps) { tx.uploadFile(localPath, spacePath) }.let { uploadResult ->
        fileStateStore.insertOrUpdate(
            path,
            uploadResult.fileMetadata.hash,
            uploadResult.fileMetadata.contentHash,
            uploadResult.fileAttributes,
        )
      }
      // The file may have been deleted locally while it was being uploaded
      if (Files.notExists(localPath)) {
        emitChange(LocalChange(path, FileChangeType.DELETE))
      }
      log.info("Upload completed")
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_DONE, path))
    } catch (e: NoSuchFileException) {
      log.warn("Upload failed. File is gone", e)
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_FAILED, path))
    } catch (e: ConcurrentSpaceModificationException) {
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_FAILED, path))
      throw e
    }
  }

  // The state entry is removed only after tx.deleteFile returns, so a concurrent modification
  // leaves fileStateStore untouched.
  suspend fun uploadFileDeletion(path: String) {
    eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_START, path))
    try {
      val spacePath = "$prefix$path"
      log.info("Uploading deletion of '$path'")
      tx.deleteFile(spacePath)
      fileStateStore.delete(path)
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_DONE, path))
    } catch (e: ConcurrentSpaceModificationException) {
      eventHandler(SyncEngineEvent(SyncEngineAction.UPLOAD_FAILED, path))
      throw e
    }
  }

  suspend fun downloadFile(path: String) {
    // Unlike uploadFile, the path is checked here so a remote entry cannot write outside localDir.
    val localPath = resolveLocalPath(path)
    val spacePath = "$prefix$path"
    eventHandler(SyncEngineEvent(SyncEngineAction.DOWNLOAD_START, path))
    log.info("Downloading '$path'")

    val fileMetadata =
        with(SpaceTransactionFileOps) { tx.downloadFile(spacePath, localPath) {
            _,
            existingFileContentHash ->
          val prevFileMetadata = fileStateStore.find(path)
          val localModification = existingFileContentHash != prevFileMetadata?.contentHash

          if (localModification) {
            backupLocalFile(path)
          }
        } }

    // A null result means the file no longer exists in the space, so the download turns into a
    // local deletion.
    if (fileMetadata != null) {
      val fileSummary = PlatformFileManager.getInstance().readFileSummary(localPath)
      fileStateStore.insertOrUpdate(path, fileMetadata.hash, fileMetadata.contentHash, fileSummary)
    } else {
      log.info("Applying deletion to '$path'")
      val fileSummary = PlatformFileManager.getInstance().readFileSummaryOrNull(localPath)
      if (fileSummary != null) {
        // Only an explicit false counts as read-only; a null writable flag is left alone.
        if (fileSummary.writable == false) {
          PlatformFileManager.getInstance().setFileWritable(localPath, true)
        }
        Files.deleteIfExists(localPath)
        // Parent directories emptied by this deletion are pruned upward, stopping at localDir.
        deleteDirIfEmpty(localPath.getParent())
      }
      fileStateStore.delete(path)
    }
    log.info("Download completed")
    eventHandler(SyncEngineEvent(SyncEngineAction.DOWNLOAD_DONE, path))
  }

  suspend fun remoteMoveFile(sourcePath: String, destinationPath: String) {
    // The summary is read from the destination, so the file must already sit there locally; it is
    // taken before the space move so the stored attributes match it.
    val fileSummary =
        PlatformFileManager.getInstance().readFileSummary(syncConnection.localDir.resolve(destinationPath))
    val newDestinationFile = tx.moveFile("$prefix$sourcePath", "$prefix$destinationPath")

    fileStateStore.delete(sourcePath)
    fileStateStore.insertOrUpdate(
        destinationPath,
        newDestinationFile.hash,
        newDestinationFile.contentHash,
        fileSummary,
    )

    // The file may have been deleted locally in the meantime
    if (Files.notExists(syncConnection.localDir.resolve(destinationPath))) {
      emitChange(LocalChange(destinationPath, FileChangeType.DELETE))
    }
  }

  // Both sides are made absolute and normalized so ".." segments are resolved; "../x" therefore
  // fails with IllegalArgumentException.
  private fun resolveLocalPath(path: String): Path {
    val localPath = syncConnection.localDir.resolve(path)
    val base = syncConnection.localDir.toAbsolutePath().normalize()
    require(localPath.toAbsolutePath().normalize().startsWith(base)) {
      "Path '$path' is outside the local directory"
    }
    return localPath
  }

  private fun deleteDirIfEmpty(dir: Path) {
    // Recursion stops when dir equals localDir by Path equality; the directory stream is closed by
    // use before the count is compared.
    if (dir != syncConnection.localDir && Files.list(dir).use { it.count() } == 0L) {
      Files.delete(dir)
      deleteDirIfEmpty(dir.parent)
    }
  }

  // Moves the locally modified file aside so the incoming remote version doesn't overwrite it
  private fun backupLocalFile(path: String) {
    log.info("Creating a backup of locally modified file '$path' due to incoming remote changes")
    val srcPath = resolveLocalPath(path)
    val srcFilename = srcPath.fileName.toString()
    // The last dot marks the extension, so "a.b.pdf" keeps ".pdf" and the backup text goes before
    // it; a name like ".env" has index 0 and is treated as all extension.
    val srcFilenameDot = srcPath.fileName.toString().lastIndexOf(".")
    val backupText = " (backup from $clientName ${conflictDateFormatter.format(LocalDateTime.now())})"
    // Names are capped at 255 characters by trimming the stem, so the backup text and the
    // extension are kept whole.
    val maxFilenameLength = 255
    val dstFilename: String
    if (srcFilenameDot != -1) {
      val ending = backupText + srcFilename.substring(srcFilenameDot)
      val availableLength = maxFilenameLength - ending.length
      dstFilename = srcFilename.substring(0, minOf(srcFilenameDot, availableLength)) + ending
    } else {
      val availableLength = maxFilenameLength - backupText.length
      dstFilename =
          srcFilename.substring(0, minOf(srcFilename.length, availableLength)) + backupText
    }
    val dstPath = srcPath.parent.resolve(dstFilename)
    // REPLACE_EXISTING overwrites an earlier backup with the same name, such as one made by the
    // same client within the same minute.
    Files.move(srcPath, dstPath, StandardCopyOption.REPLACE_EXISTING)
  }

  // Produces an ISO date, a space, then a two-digit hour and minute joined by a dot, so the text
  // has no colon.
  private fun createLocalDateFormatter(): DateTimeFormatter {
    return DateTimeFormatterBuilder()
        .append(DateTimeFormatter.ISO_LOCAL_DATE)
        .appendLiteral(' ')
        .appendValue(ChronoField.HOUR_OF_DAY, 2)
        .appendLiteral('.')
        .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .toFormatter()
  }
}
