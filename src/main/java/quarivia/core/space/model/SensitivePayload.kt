package quarivia.core.space.model

import kotlinx.serialization.Serializable
import quarivia.core.util.ByteArrayAsBase64Serializer
import quarivia.getByteArrayConverter

@Serializable
class SensitivePayload(
    val encrypted: Boolean,
    @Serializable(ByteArrayAsBase64Serializer::class)
    val date: ByteArray,
    @Serializable(ByteArrayAsBase64Serializer::class)
    val name: ByteArray
) {
    companion object {
        fun fromPlaintext(date: Long, name: String): SensitivePayload {
            return SensitivePayload(
                encrypted = false,
                date = getByteArrayConverter().longToByteArray(date),
                name = getByteArrayConverter().stringToByteArray(name)
            )
        }
    }
}
