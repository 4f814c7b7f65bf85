/*
 * Carries a date and a name as raw bytes plus a flag saying whether they are encrypted;
 * fromPlaintext fills them unencrypted from a Long and a String.
 */
package quarivia.core.space.model

import kotlinx.serialization.Serializable
import quarivia.core.util.ByteArrayAsBase64Serializer
import quarivia.byteArrayConverter

/**
 * As a data class, its generated equals and hashCode compare the byte arrays by reference, not by
 * content.
 */
@Serializable
data class SensitivePayload(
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
                date = byteArrayConverter.longToByteArray(date),
                name = byteArrayConverter.stringToByteArray(name)
            )
        }
    }
}
