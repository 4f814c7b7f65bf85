/*
 * Converts between a Long and its 8-byte big-endian form, using ByteBuffer's default byte order.
 */
package quarivia.core.jvm.encryption

import java.nio.ByteBuffer
import quarivia.core.encryption.ByteArrayConverter

class JvmByteArrayConverter: ByteArrayConverter {
    override fun byteArrayToLong(data: ByteArray): Long {
        val byteBuffer = ByteBuffer.wrap(data)
        // Reads only the first 8 bytes, and shorter input throws BufferUnderflowException.
        return byteBuffer.long
    }

    override fun longToByteArray(data: Long): ByteArray {
        val buffer = ByteBuffer.allocate(Long.SIZE_BYTES)
        buffer.putLong(data)
        return buffer.array()
    }
}
