/*
 * Kinds of change a history record can describe, serializable with kotlinx.serialization.
 */
package quarivia.core.space.frontend.history.model

import kotlinx.serialization.Serializable

@Serializable
enum class ChangeAction {
  CREATION,
  DELETION,
  NEW_VERSION,
  MOVE,
  FORK,
}
