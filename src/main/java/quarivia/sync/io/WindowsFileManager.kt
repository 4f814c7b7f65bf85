/*
 * Windows file operations: reads a file's modification time, size and read-only flag through DOS
 * attributes, toggles that flag, and copies the parent directory's owner onto a file. The owner
 * copy happens only when ACL support was enabled at construction, and that flag is the only state.
 * The executable bit is not represented, so summaries report it as null.
 */
package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.AclFileAttributeView
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.DosFileAttributes

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

class WindowsFileManager(
        private val enableAclSupport: Boolean = false
) : PlatformFileManager {

    private val log: Logger = LoggerFactory.getLogger(javaClass)

    override fun applyParentOwner(file: Path) {
        if (enableAclSupport) {
            val fileAttributes = Files.getFileAttributeView(file, AclFileAttributeView::class.java)
            val parentAttributes = Files.getFileAttributeView(file.parent, AclFileAttributeView::class.java)
            // The owner is written only when it differs from the parent's, so files that already
            // match cause no write.
            if (fileAttributes.owner != parentAttributes.owner) {
                log.debug("Changing file owner (current=${fileAttributes.owner}, new=${parentAttributes.owner}")
                fileAttributes.owner = parentAttributes.owner
            }
        }
    }

    override fun getHomeDir(): Path {
        // Joins the drive and the path, e.g. "C:" + "\Users\a" gives "C:\Users\a".
        val homeDir = System.getenv("HOMEDRIVE") + System.getenv("HOMEPATH")
        return Paths.get(homeDir)
    }

    override fun readFileSummary(file: Path): FileAttributes {
        val basicAttrs  = Files.readAttributes(file, DosFileAttributes::class.java)
        return FileAttributes(
                lastModifiedTime = basicAttrs.lastModifiedTime().toMillis(),
                size = basicAttrs.size(),
                executable = null,
                writable = !basicAttrs.isReadOnly
        )
    }

    override fun readFileSummaryOrNull(file: Path): FileAttributes? {
        try {
            return readFileSummary(file)
        } catch (e: NoSuchFileException) {
            return null
        }
    }

    override fun setFileExecutable(file: Path, enabled: Boolean) {
        // With ACL support off this call does nothing; with it on, it always throws.
        if (enableAclSupport) {
            throw UnsupportedOperationException("File executable attribute is not supported")
        }
    }

    override fun setFileWritable(file: Path, enabled: Boolean) {
        log.debug("Setting file $file to readonly=${!enabled}")
        // The flag is inverted, so enabled=false sets read-only to true.
        Files.getFileAttributeView(file, DosFileAttributeView::class.java).setReadOnly(!enabled)
    }

}
