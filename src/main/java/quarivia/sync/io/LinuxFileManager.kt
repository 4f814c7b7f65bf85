/*
 * Implements platform file operations on POSIX file systems through java.nio attribute views. The
 * executable and writable setters only change the owner's bit and delegate to
 * setPosixFilePermission, which reads, edits and writes back the permission set. readFileSummary
 * maps POSIX attributes to FileAttributes, using the owner bits for both flags, and
 * readFileSummaryOrNull wraps it for absent files.
 */
package quarivia.sync.io

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermission

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/** Knows how to implement platform-specific I/O behavior for a Linux system */
class LinuxFileManager : PlatformFileManager {
    override fun setFileExecutable(file: Path, enabled: Boolean) {
        setPosixFilePermission(file, PosixFilePermission.OWNER_EXECUTE, enabled)
    }

    override fun setFileWritable(file: Path, enabled: Boolean) {
        setPosixFilePermission(file, PosixFilePermission.OWNER_WRITE, enabled)
    }

    /**
     * The write is skipped when the bit already has the requested state, e.g. enabling
     * OWNER_EXECUTE on a file with mode 755 writes nothing.
     */
    fun setPosixFilePermission(file: Path, permission: PosixFilePermission, enabled: Boolean) {
        val permissions = Files.getPosixFilePermissions(file)
        if (enabled) {
            if (!permissions.contains(permission)) {
                permissions.add(permission)
                Files.setPosixFilePermissions(file, permissions)
            }
        }
        else {
            if (permissions.contains(permission)) {
                permissions.remove(permission)
                Files.setPosixFilePermissions(file, permissions)
            }
        }
    }

    /**
     * The file's view is opened without following links, so a symlink's own ownership is changed,
     * while the parent's attributes are read through links.
     */
    override fun applyParentOwner(file: Path) {
        val fileAttributeView = Files.getFileAttributeView(file, PosixFileAttributeView::class.java, LinkOption.NOFOLLOW_LINKS)
        val parentAttributes = Files.readAttributes(file.parent, PosixFileAttributes::class.java)
        fileAttributeView.owner = parentAttributes.owner()
        fileAttributeView.setGroup(parentAttributes.group())
    }

    override fun readFileSummary(file: Path): FileAttributes {
        val attributes = Files.readAttributes(file, PosixFileAttributes::class.java)
        val posixPermissions = attributes.permissions()
        return FileAttributes(
            lastModifiedTime = attributes.lastModifiedTime().toMillis(),
            size = attributes.size(),
            executable = posixPermissions.contains(PosixFilePermission.OWNER_EXECUTE),
            writable = posixPermissions.contains(PosixFilePermission.OWNER_WRITE)
        )
    }

    /**
     * Only a missing file maps to null; other I/O errors still throw.
     */
    override fun readFileSummaryOrNull(file: Path) = try { readFileSummary(file) } catch (e: NoSuchFileException) { null }

    override fun getHomeDir(): Path = Paths.get(System.getenv("HOME") ?: "/root")
}
