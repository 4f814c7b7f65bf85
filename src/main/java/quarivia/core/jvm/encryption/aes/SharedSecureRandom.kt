/*
 * Holds one process-wide SecureRandom and fills a new array of the requested length from it on
 * each call.
 */
package quarivia.core.jvm.encryption.aes

import java.security.SecureRandom

object SharedSecureRandom {
    val secureRandom: SecureRandom = SecureRandom()

    fun generateRandomBytes(length: Int): ByteArray {
        val bytes = ByteArray(length)
        secureRandom.nextBytes(bytes)
        return bytes
    }
}
