/*
 * Wraps one upload URL string and can encode it as JSON text.
 */
package quarivia.core.space.backend.api.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GetUploadUrlResponse(
    val url: String
) {
    fun toJson(): String {
        // The default Json instance writes compact output with the single key url.
        return Json.encodeToString(serializer(), this)
    }

    companion object
}
