/*
 * Declares AES key generation and suspending byte-array encryption and decryption under a
 * caller-supplied key. The length properties are overridable getters with fixed defaults.
 */
package quarivia.core.encryption.aes

interface AesEncryptor {
    val ivLength get() = 12
    val authenticationTagLength get() = 128
    val keyLength get() = 256

    suspend fun generateKey(): ByteArray

    suspend fun encrypt(input: ByteArray, key: ByteArray): ByteArray
    suspend fun decrypt(input: ByteArray, key: ByteArray): ByteArray
}
