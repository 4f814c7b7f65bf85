package quarivia.sync.localwatch

import java.nio.file.Files
import java.nio.file.Path

object LocalPath {

    fun verifyLocalPath(localPath: Path) {
        if (!Files.isDirectory(localPath)) {
            throw IllegalArgumentException("Path '$localPath' is not a directory")
        }
        //Disallow symlinks on the local path itself and on any of its parents
        var el: Path? = localPath
        // Checks the path and each ancestor up to the root, where parent becomes null; isDirectory
        // above follows links.
        while (el != null) {
            if (Files.isSymbolicLink(el)) {
                throw IllegalArgumentException("Path '$el' is a symbolic link which is not allowed")
            }
            el = el.parent
        }
    }

}
