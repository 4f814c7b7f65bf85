/*
 * Holds an attestation reply for a space commit: tree data, root proof and timestamp details.
 */
package quarivia.core.notary.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class GetAttestationResponse(
  val spaceId: Int,
  val commitId: Int,
  val treeContent: List<String>,
  val treeRoot: String,
  val treeRootProof: List<String>,
  val timestamp: Long?,
  val tsNetwork: String,
  val tsTransactionId: String,
) {
  /**
   * Default Json settings write a null timestamp as null.
   */
  fun toJson(): String {
    return Json.encodeToString(serializer(), this)
  }
}
