/*
 * Creates fresh 2048-bit RSA key pairs with the JDK generator. OAEP padding is not set here; it is
 * applied later, when JvmKeyWrapping builds its cipher.
 */
package quarivia.storage.keymanagement

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey

class JvmKeyFactory : KeyFactory<PublicKey, PrivateKey> {
    override suspend fun createRsaOaepKeyPair(): KeyPair<PublicKey, PrivateKey> {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(2048)
        val keyPair = generator.generateKeyPair()
        return KeyPair(keyPair.public, keyPair.private)
    }
}
