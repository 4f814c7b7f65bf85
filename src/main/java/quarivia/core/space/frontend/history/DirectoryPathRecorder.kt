/*
 * Stores a directory path under its string key in the map given at construction, replacing any
 * earlier entry.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.path.DirectoryPath

internal class DirectoryPathRecorder(private val map: MutableMap<String, DirectoryPath>) :
    (String, DirectoryPath) -> Unit {
    override operator fun invoke(key: String, value: DirectoryPath) {
        map.put(key, value)
    }
}
