/*
 * Holds one dated, numbered piece of key material and converts it to and from JSON, carrying the
 * material as Base64 text.
 */
package quarivia.core.space.keystore

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import quarivia.core.util.ByteArrayAsBase64Serializer

@Serializable
class SpaceKey(
    val date: Long,
    val id: Int,
    @Serializable(with = ByteArrayAsBase64Serializer::class)
    val material: ByteArray,
) {
    fun toJson(): String {
        return Json.encodeToString(serializer(), this)
    }

    companion object {
        fun fromJson(json: String): SpaceKey {
            return Json.decodeFromString(serializer(), json)
        }
    }

    // Compares the serialized form so the key material is compared by content.
    override fun equals(other: Any?): Boolean {
        return other is SpaceKey && toJson() == other.toJson()
    }

    /**
     * Hashing the same JSON string that equals compares keeps equal keys in the same hash bucket.
     */
    override fun hashCode(): Int = toJson().hashCode()
}
