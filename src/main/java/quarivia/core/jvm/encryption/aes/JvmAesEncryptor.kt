/*
 * Performs AES-GCM encryption in which each output is a fresh random IV followed by the ciphertext
 * and its authentication tag, and decryption reads the IV back from the front. The byte-array
 * methods handle whole messages, while the deprecated stream methods wrap a CipherInputStream in
 * the same layout. Keys and IVs come from SharedSecureRandom.
 */
package quarivia.core.jvm.encryption.aes

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import quarivia.core.encryption.aes.AesEncryptor

class JvmAesEncryptor: AesEncryptor {
    @Deprecated("streaming has poor performance")
    fun encrypt(input: InputStream, key: ByteArray): InputStream {
        val iv = generateIv()
        val headerStream = ByteArrayInputStream(ByteBuffer.allocate(iv.size).put(iv).array())
        val cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv)
        val contentStream = CipherInputStream(input, cipher)
        return SequenceInputStream(headerStream, contentStream)
    }

    override suspend fun encrypt(input: ByteArray, key: ByteArray): ByteArray {
        check(input.isNotEmpty()) { "encrypt empty input" }
        // A new IV is drawn on every call, since reusing an IV with the same key breaks GCM.
        val iv = generateIv()
        val cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv)
        // doFinal appends the GCM tag, so the output is the input size plus
        // authenticationTagLength / 8 bytes.
        val ciphertext = cipher.doFinal(input)
        val out = ByteBuffer.allocate(iv.size + ciphertext.size)
        return out.put(iv).put(ciphertext).array()
    }

    @Deprecated("streaming has poor performance")
    fun decrypt(input: InputStream, key: ByteArray): InputStream {
        // Reads the IV header that the streaming encrypt writes at the head of the stream.
        val iv = input.readNBytes(ivLength)
        val cipher = createCipher(Cipher.DECRYPT_MODE, key, iv)
        return CipherInputStream(input, cipher)
    }

    override suspend fun decrypt(input: ByteArray, key: ByteArray): ByteArray {
        val inputBuffer = ByteBuffer.wrap(input)
        val iv = ByteArray(ivLength)
        inputBuffer.get(iv, 0, ivLength)
        // Everything after the IV, including the trailing tag, goes to doFinal, which verifies the
        // tag and throws on a mismatch.
        val ciphertext = ByteArray(input.size - ivLength)
        inputBuffer.get(ciphertext, 0, ciphertext.size)
        val cipher = createCipher(Cipher.DECRYPT_MODE, key, iv)

        return cipher.doFinal(ciphertext)
    }

    override suspend fun generateKey(): ByteArray {
        // keyLength is in bits, so it is divided by 8 to get bytes.
        return SharedSecureRandom.generateRandomBytes(keyLength / 8)
    }

    private fun generateIv(): ByteArray {
        return SharedSecureRandom.generateRandomBytes(ivLength)
    }

    private fun createCipher(opmode: Int, key: ByteArray, iv: ByteArray): Cipher {
        // GCM needs no padding, so the ciphertext length equals the plaintext length apart from
        // the tag.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(key, "AES")
        cipher.init(
            opmode,
            keySpec,
            GCMParameterSpec(authenticationTagLength, iv)
        )
        return cipher
    }
}
