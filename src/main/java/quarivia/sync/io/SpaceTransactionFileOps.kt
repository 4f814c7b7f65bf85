/*
 * Transfers single files between the local disk and a space within a SpaceTransaction. Upload
 * copies the local file to a temporary file, hashes it with the space's salt, and passes its
 * attributes and a chunked byte stream to putFile. Download looks up the space file, compares its
 * content hash with a salted hash of any local file, and fetches content only when they differ.
 * Fetched content is staged in the shared temp directory before being moved into place. Both
 * directions read the salt through a non-null assertion, so the root directory's space config must
 * be set.
 */
package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.random.Random

import org.slf4j.LoggerFactory

import quarivia.core.space.frontend.SpaceTransaction
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.frontend.metadata.assembly.FileInformation
import quarivia.core.space.frontend.path.FilePath
import quarivia.core.space.model.FileMetadata
import quarivia.ocas.JvmContentHashGenerator
import quarivia.util.TempFile
import quarivia.util.toByteArrayFlow
import quarivia.util.writeToFile

object SpaceTransactionFileOps {

	private val log = LoggerFactory.getLogger(SpaceTransactionFileOps::class.java)

	private val fileManager = PlatformFileManager.getInstance()

	/**
	 * Created once, when the object is first initialized; every download is staged here under a
	 * random name.
	 */
	private val tempDir = Files.createTempDirectory("quarivia")

	data class UploadResult(val fileMetadata: FileMetadata, val fileAttributes: FileAttributes)

	suspend fun SpaceTransaction.uploadFile(localPath: Path, spacePath: String): UploadResult {
		log.debug("Uploading file '$localPath' to '$spacePath' (space $spaceId)")
		val salt = rootDirectory.spaceConfig!!.salt
		val fileAttributes = fileManager.readFileSummary(localPath)
		return TempFile.withTempFileAsync { uploadPath ->
			Files.copy(localPath, uploadPath, StandardCopyOption.REPLACE_EXISTING)
			// The hash and the streamed content both come from the copy, so they describe the same
			// bytes.
			val fileInfo = FileInformation(JvmContentHashGenerator.computeFileHash(uploadPath, salt),
				fileAttributes.copy(size = Files.size(uploadPath)))
			putFile(
				FilePath(spacePath),
				fileInfo,
				{
					val chunkSize = spaceContentBackend.defaultChunkSize
					Files.newInputStream(uploadPath).toByteArrayFlow(chunkSize)
				},
				{ }
			).let { UploadResult(it, fileInfo.attributes) }
		}
	}

	suspend fun SpaceTransaction.downloadFile(spacePath: String, localPath: Path,
	                                          handleExistingFile: (Path, String) -> Unit): FileMetadata? {
		val fileMetadata = findFileByPathOrNull(spacePath) ?: return null
		val salt = rootDirectory.spaceConfig!!.salt
		// A missing local file yields a null hash, which counts as a mismatch.
		val contentHashBeforeDownload = localPath.takeIf { Files.exists(it) }
			?.let { JvmContentHashGenerator.computeFileHash(it, salt) }
		if (contentHashBeforeDownload != fileMetadata.contentHash) {
			log.debug("Downloading file '$spacePath' (space $spaceId to $localPath")
			val downloadPath = tempDir.resolve("download-" + Random.nextLong())
			spaceContentBackend.downloadContent(spaceId, fileMetadata).writeToFile(downloadPath)
			// create missing parent directories one level at a time
			var parentDir: Path = localPath.root
			// Walks the parent path one name at a time from the root, creating each missing
			// directory and giving it its parent's owner.
			for (pathElement in localPath.parent) {
				val dir = parentDir.resolve(pathElement)
				if (Files.notExists(dir)) {
					Files.createDirectory(dir)
					fileManager.applyParentOwner(dir)
				}
				parentDir = dir
			}
			if (contentHashBeforeDownload != null) {
				// Runs before the move, while the old local file is still in place and the new
				// content sits at the temp path.
				handleExistingFile(downloadPath, contentHashBeforeDownload)
			}
			Files.move(downloadPath, localPath, StandardCopyOption.REPLACE_EXISTING)
		} else {
			log.debug("Local file is already up to date - no download needed")
		}
		log.debug("Applying owner and permissions")
		fileManager.applyParentOwner(localPath)
		// Read after ownership is applied; permission changes below happen only when both sides
		// are non-null and differ.
		val fileSummary = fileManager.readFileSummary(localPath)
		// apply executable and writable only if they differ
		if (fileMetadata.executable != null && fileSummary.executable != null &&
			fileMetadata.executable != fileSummary.executable) {
			fileManager.setFileExecutable(localPath, fileMetadata.executable)
		}
		if (fileMetadata.writable != null && fileSummary.writable != null &&
			fileMetadata.writable != fileSummary.writable) {
			fileManager.setFileWritable(localPath, fileMetadata.writable)
		}
		return fileMetadata
	}
}
