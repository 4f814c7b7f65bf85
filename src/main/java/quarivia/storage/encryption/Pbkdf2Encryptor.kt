package quarivia.storage.encryption

import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Derives a 256 bit key from a password (PBKDF2 with HMAC-SHA256). */
class Pbkdf2Encryptor {
    fun createKeyFromPassword(password: String, salt: ByteArray): SecretKey {
        // 100,000 iterations, 256-bit output; changing either makes previously wrapped keys
        // unrecoverable.
        val spec = PBEKeySpec(password.toCharArray(), salt, 100_000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec)
    }
}
