/*
 * Tells whether a history record concerns a directory or a file, and is serializable.
 */
package quarivia.core.space.frontend.history.model

import kotlinx.serialization.Serializable

@Serializable
enum class MetadataType {
  DIRECTORY,
  FILE
}
