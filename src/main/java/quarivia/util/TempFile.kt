package quarivia.util

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import org.slf4j.LoggerFactory

/** Utility class for working with temporary files/dirs */
object TempFile {

    private val log = LoggerFactory.getLogger(TempFile::class.java)

    /**
     * Created once, on first use of the object, and never deleted here.
     */
    val defaultTempPath:Path = Files.createTempDirectory("quarivia")

    /** Creates a temporary file, executes the given action */
    fun <T> withTempFile(action: (path: Path) -> T) : T {
        val tempPath = Files.createTempFile("quarivia", "file")
        try {
            return action(tempPath)
        } finally {
            // Cleanup failures are only logged, so they never replace the action's result or
            // exception.
            try {
                Files.deleteIfExists(tempPath)
            } catch (e: Exception) {
                log.warn("Failed to remove temporary file $e")
            }
        }
    }

    /** Creates a temporary file, executes the given action */
    suspend fun <T> withTempFileAsync(action: suspend (path: Path) -> T) : T {
        val tempPath = Files.createTempFile("quarivia", "file")
        try {
            return action(tempPath)
        } finally {
            // The same applies here, and this also runs when the coroutine is cancelled.
            try {
                Files.deleteIfExists(tempPath)
            } catch (e: Exception) {
                log.warn("Failed to remove temporary file $e")
            }
        }
    }

    /** Creates a temporary directory, executes the given action, then deletes the directory recursively */
    fun <T> withTempDir(action: (path: Path) -> T) : T {
        val tempPath = Files.createTempDirectory("quarivia")
        try {
            return action(tempPath)
        } finally {
            try {
                // Reverse order deletes children before their directory, which must be empty
                // first.
                Files.walk(tempPath)
                        .sorted(Comparator.reverseOrder<Path>())
                        .forEach(Files::delete)
            } catch (e: Exception) {
                log.warn("Failed to remove temporary file $e")
            }
        }
    }
}
