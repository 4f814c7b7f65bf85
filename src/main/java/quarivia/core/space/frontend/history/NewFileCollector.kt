/*
 * Adds each file metadata it receives to the set given at construction; duplicates appear once.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.model.FileMetadata

internal class NewFileCollector(private val set: MutableSet<FileMetadata>) :
    (FileMetadata) -> Unit {
    override operator fun invoke(metadata: FileMetadata) {
        set.add(metadata)
    }
}
