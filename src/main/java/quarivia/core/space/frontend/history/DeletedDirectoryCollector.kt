/*
 * Adds every directory metadata passed in to the set given at construction; equal entries are kept
 * once.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.model.DirectoryMetadata

internal class DeletedDirectoryCollector(private val set: MutableSet<DirectoryMetadata>) :
    (DirectoryMetadata) -> Unit {
    override operator fun invoke(metadata: DirectoryMetadata) {
        set.add(metadata)
    }
}
