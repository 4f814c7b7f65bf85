/*
 * Groups directory and file metadata to be inserted together into the space identified by spaceId.
 */
package quarivia.core.space.backend.metadata.repository

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class MetadataBatchInsert(val spaceId: Int,
                          val directories: List<DirectoryMetadata>,
                          val files: List<FileMetadata>) {

}
