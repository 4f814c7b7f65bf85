/*
 * History entry for a directory. It fixes metadataType to DIRECTORY and takes hash from the
 * wrapped DirectoryMetadata. newPath has no default and must be passed, though it may be null,
 * while oldPath defaults to null.
 */
package quarivia.core.space.frontend.history.model

import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.model.DirectoryMetadata

data class DirectoryHistoryRecord(
  override val action: ChangeAction,
  val metadata: DirectoryMetadata,
  override val newPath: DirectoryPath?,
  override val oldPath: DirectoryPath? = null,
  override val commitId: Int,
  override val date: Long,
) : HistoryRecord<DirectoryPath> {
  override val metadataType: MetadataType = MetadataType.DIRECTORY
  override val hash: String = metadata.hash
}
