/*
 * Common shape of file and directory history entries, typed by the kind of path they carry.
 */
package quarivia.core.space.frontend.history.model

import quarivia.core.space.frontend.path.Path

interface HistoryRecord<PATH_TYPE : Path> {
  val metadataType: MetadataType
  val action: ChangeAction
  val newPath: PATH_TYPE?
  val oldPath: PATH_TYPE?
  val commitId: Int
  val date: Long
  val hash: String
}
