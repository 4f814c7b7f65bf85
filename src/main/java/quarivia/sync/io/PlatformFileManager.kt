package quarivia.sync.io

import java.nio.file.FileSystems
import java.nio.file.Path

import quarivia.core.space.frontend.metadata.assembly.FileAttributes

/** Knows how to implement platform-specific I/O behavior */
interface PlatformFileManager {
    /** Make a file executable */
    fun setFileExecutable(file: Path, enabled: Boolean)
    /** Make a file writable */
    fun setFileWritable(file: Path, enabled: Boolean)
    /** Make a file have the same owner and group as its parent directory */
    fun applyParentOwner(file: Path)
    /** Read the core attributes of a file */
    fun readFileSummary(file: Path): FileAttributes
    /** Read the core attributes of a file or null, if the file does not exist */
    fun readFileSummaryOrNull(file: Path): FileAttributes?
    /** Get the user home directory */
    fun getHomeDir(): Path

    companion object {
        /** An instance specific for the currently running system */
        fun getInstance(): PlatformFileManager =
            with(FileSystems.getDefault()::class.simpleName) {
                // Chosen by the simple class name of the default file system. Any other name
                // throws, and each call creates a new manager.
                when (this) {
                    "LinuxFileSystem" -> LinuxFileManager()
                    "WindowsFileSystem" -> WindowsFileManager()
                    else -> throw UnsupportedOperationException("File system $this is unsupported")
                }
            }
    }
}
