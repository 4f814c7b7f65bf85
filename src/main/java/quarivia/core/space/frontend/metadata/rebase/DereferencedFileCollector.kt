package quarivia.core.space.frontend.metadata.rebase

import quarivia.core.space.model.FileMetadata

/**
 * Appends every visited file to the given list.
 * @param receiver Destination list for file metadata.
 */
internal class DereferencedFileCollector(
    private val receiver: MutableList<FileMetadata>
) : (FileMetadata) -> Unit {
    /**
     * Appends in visit order; a file visited twice is added twice, nothing is deduplicated.
     */
    override fun invoke(metadata: FileMetadata) {
        receiver.add(metadata)
    }
}
