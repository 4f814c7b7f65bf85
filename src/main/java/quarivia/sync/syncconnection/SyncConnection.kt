/*
 * Immutable value holding one sync connection's settings, linking a space directory to a local
 * path.
 */
package quarivia.sync.syncconnection

import java.nio.file.Path

import quarivia.sync.filter.PathRule
import quarivia.sync.filter.SelectionParser

data class SyncConnection(
    val id: Int,
    val spaceId: Int,
    val spaceDir: String,
    val localDir: Path,
    val selection: String,
    val enabled: Boolean,
) {
    /**
     * Reparsed on every access; nothing is cached.
     */
    val selectionRules: List<PathRule> get() = SelectionParser.parseSelection(selection)
}
