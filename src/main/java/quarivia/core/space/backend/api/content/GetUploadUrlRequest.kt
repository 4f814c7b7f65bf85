package quarivia.core.space.backend.api.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GetUploadUrlRequest(
    /** Space in which the content shall be uploaded */
    val spaceId: Int,
    /** Hash of the content. */
    val contentHash: String,
    /** Id of the key for the content, or null. */
    val keyId: Int?
) {
    /**
     * Uses the default Json settings, so a null keyId is written as an explicit null field.
     */
    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object
}
