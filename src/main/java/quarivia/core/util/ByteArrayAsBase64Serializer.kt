/*
 * Lets kotlinx.serialization write a byte array as one Base64 string rather than as a list of
 * numbers. The descriptor declares a primitive string kind, so JSON carries a plain string. Both
 * directions go through the project's Base64 helper.
 */
package quarivia.core.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ByteArrayAsBase64Serializer : KSerializer<ByteArray> {
    override val descriptor = PrimitiveSerialDescriptor("quarivia.ByteArrayAsBase64", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) = encoder.encodeString(Base64.encodeToBase64(value))

    override fun deserialize(decoder: Decoder): ByteArray = Base64.decodeFromBase64(decoder.decodeString())
}
