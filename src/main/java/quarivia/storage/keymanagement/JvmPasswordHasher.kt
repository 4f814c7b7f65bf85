/*
 * Derives a key from the password with Pbkdf2Encryptor, using the salt's UTF-8 bytes, and returns
 * the key's encoded bytes as Base64 text.
 */
package quarivia.storage.keymanagement

import quarivia.core.util.Base64
import quarivia.storage.encryption.Pbkdf2Encryptor

class JvmPasswordHasher : PasswordHasher {
    override suspend fun hashPassword(salt: String, password: String): String {
        val hash = Pbkdf2Encryptor()
            .createKeyFromPassword(password, salt.encodeToByteArray())
        return Base64.encodeToBase64(hash.encoded)
    }
}
