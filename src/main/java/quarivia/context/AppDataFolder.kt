/*
 * Represents the application data directory, creating its db, key and log subdirectories and any
 * missing parents on construction. The companion builds the default instance from
 * QUARIVIA_DATA_DIR when set, otherwise from .quarivia under the platform home directory, and
 * refuses to run inside unit tests.
 */
package quarivia.context

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import quarivia.isUnitTest
import quarivia.sync.io.PlatformFileManager

class AppDataFolder(val dir: Path) {

    val dbDir = dir.resolve("db")
    val keyDir = dir.resolve("key")
    val logDir = dir.resolve("log")

    init {
        Files.createDirectories(dbDir)
        Files.createDirectories(keyDir)
        Files.createDirectories(logDir)
    }

    /**
     * Creates an application data folder, based on environment variables or a platform-specific default.
     */
    companion object {
        fun createDefault(): AppDataFolder {
            if (isUnitTest()) {
                // Keeps tests from creating folders in the real home directory.
                throw IllegalStateException("tests should not write into user's home dir")
            }

            val defaultDir = PlatformFileManager.getInstance().getHomeDir().resolve(".quarivia").toAbsolutePath()
            val dataDirEnv = System.getenv("QUARIVIA_DATA_DIR")
            val appDataDir = if (dataDirEnv != null) Paths.get(dataDirEnv).toAbsolutePath() ?: defaultDir else defaultDir
            return AppDataFolder(appDataDir)
        }
    }
}
