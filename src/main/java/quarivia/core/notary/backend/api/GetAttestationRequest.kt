/*
 * Serializable attestation request naming a space and commit, with JSON encoding through the
 * default Json instance.
 */
package quarivia.core.notary.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class GetAttestationRequest(val spaceId: Int, val commitId: Int) {
    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }
}
