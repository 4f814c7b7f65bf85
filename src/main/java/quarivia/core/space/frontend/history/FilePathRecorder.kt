/*
 * Stores a file path under its string key in the map given at construction, replacing earlier
 * entries.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.path.FilePath

internal class FilePathRecorder(private val map: MutableMap<String, FilePath>) :
    (String, FilePath) -> Unit {
    override operator fun invoke(key: String, value: FilePath) {
        map.put(key, value)
    }
}
