/*
 * Response to a metadata upload, holding a Space plus file, directory and content-size deltas, and
 * encoding itself to JSON with default Json settings.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
class PutMetadataResponse(
    val space: Space,
    val filesDelta: Int,
    val directoriesDelta: Int,
    val contentSizeDelta: Long,
) {
    fun toJson(): String = Json.Default.encodeToString(this)
}
