package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.model.DirectoryMetadata

/**
 * Appends every visited directory to the given list.
 * @param receiver Destination list for directory metadata.
 */
internal class CommittedDirectoryCollector(
    private val receiver: MutableList<DirectoryMetadata>
) : (DirectoryMetadata) -> Unit {
    override fun invoke(metadata: DirectoryMetadata) {
        receiver.add(metadata)
    }
}
