/*
 * Converts keys to and from Base64 strings for storage and transfer. A space key travels as its
 * JSON form, encrypted to an RSA public key, and is restored with the matching private key. A
 * private key is sealed under an AES key derived from the password and a fresh random salt. A
 * public key is just its X.509 encoding in Base64.
 */
package quarivia.storage.keymanagement

import java.security.GeneralSecurityException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import quarivia.core.jvm.encryption.aes.JvmAesEncryptor
import quarivia.core.jvm.encryption.aes.SharedSecureRandom
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.util.Base64
import quarivia.storage.encryption.Pbkdf2Encryptor

/**
 * Space keys are wrapped with RSA-OAEP (SHA-256), private keys with AES-GCM under a key derived from the password:
 * Base64(salt | iv | ciphertext). Unwrapping failures throw [IllegalArgumentException].
 */
class JvmKeyWrapping : KeyWrapping<PublicKey, PrivateKey> {

    private val aesEncryptor = JvmAesEncryptor()

    override suspend fun wrapSpaceKey(publicKey: PublicKey, spaceKey: SpaceKey): String {
        // With a 2048-bit key, as JvmKeyFactory makes, OAEP with SHA-256 holds at most 256 − 2·32
        // − 2 = 190 bytes. A longer JSON form makes doFinal throw.
        return Base64.encodeToBase64(rsaCipher(Cipher.ENCRYPT_MODE, publicKey).doFinal(spaceKey.toJson().encodeToByteArray()))
    }

    override suspend fun unwrapSpaceKey(privateKey: PrivateKey, spaceKeyWrapped: String): SpaceKey = unwrapping {
        SpaceKey.fromJson(rsaCipher(Cipher.DECRYPT_MODE, privateKey).doFinal(Base64.decodeFromBase64(spaceKeyWrapped)).decodeToString())
    }

    override suspend fun wrapPrivateKeyWithPassword(privateKey: PrivateKey, password: String): String {
        // Because each wrap draws a new salt, wrapping the same key twice with the same password
        // gives different strings.
        val salt = SharedSecureRandom.generateRandomBytes(saltLength)
        val key = Pbkdf2Encryptor().createKeyFromPassword(password, salt).encoded
        // The salt is stored in clear before the AES output, so unwrapping can re-derive the same
        // key from the password.
        return Base64.encodeToBase64(salt + aesEncryptor.encrypt(privateKey.encoded, key))
    }

    override suspend fun unwrapPrivateKeyWithPassword(privateKeyWrapped: String, password: String): PrivateKey = unwrapping {
        val bytes = Base64.decodeFromBase64(privateKeyWrapped)
        // This rejects input with no bytes after the salt and the IV. The IllegalArgumentException
        // from require is not a GeneralSecurityException, so unwrapping lets it pass unchanged.
        require(bytes.size > saltLength + ivLength) { "Wrapped private key is too short" }
        val key = Pbkdf2Encryptor().createKeyFromPassword(password, bytes.copyOfRange(0, saltLength)).encoded
        val encoded = aesEncryptor.decrypt(bytes.copyOfRange(saltLength, bytes.size), key)
        // The decrypted bytes are parsed as a PKCS#8 private key, which is the encoding
        // wrapPrivateKeyWithPassword took from privateKey.encoded.
        java.security.KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(encoded))
    }

    override suspend fun wrapPublicKey(publicKey: PublicKey): String = Base64.encodeToBase64(publicKey.encoded)

    override suspend fun unwrapPublicKey(publicKeyWrapped: String): PublicKey = unwrapping {
        java.security.KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decodeFromBase64(publicKeyWrapped)))
    }

    private fun rsaCipher(mode: Int, key: java.security.Key): Cipher {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // Both OAEP digests are SHA-256 with an empty label. Encryption and decryption share this
        // setup, so changing it would stop already wrapped space keys from unwrapping.
        cipher.init(mode, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        return cipher
    }

    /**
     * Only GeneralSecurityException is converted. Other exceptions, such as Base64 decoding
     * errors, which are already IllegalArgumentException, pass through unchanged.
     */
    private inline fun <T> unwrapping(block: () -> T): T {
        try {
            return block()
        } catch (e: GeneralSecurityException) {
            throw IllegalArgumentException("Unable to unwrap key", e)
        }
    }
}
