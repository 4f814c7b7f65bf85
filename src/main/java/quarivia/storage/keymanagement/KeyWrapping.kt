/*
 * Converts space keys and user keys to and from String form, so they can be stored or sent. Space
 * keys are wrapped with a public key and unwrapped with the matching private key. Private keys are
 * wrapped under a password.
 */
package quarivia.storage.keymanagement

import quarivia.core.space.keystore.SpaceKey

interface KeyWrapping<PUBLIC_KEY, PRIVATE_KEY> {
    /**
     * Default of 12, which an implementation may override; ivLength below works the same way.
     */
    val saltLength: Int
        get() = 12

    val ivLength: Int
        get() = 12

    suspend fun wrapSpaceKey(publicKey: PUBLIC_KEY, spaceKey: SpaceKey): String
    suspend fun unwrapSpaceKey(privateKey: PRIVATE_KEY, spaceKeyWrapped: String): SpaceKey

    /**
     * Implementations only write the password form; this passes an empty string as the password.
     */
    suspend fun wrapPrivateKeyUnprotected(privateKey: PRIVATE_KEY): String {
        return this.wrapPrivateKeyWithPassword(privateKey, "")
    }

    suspend fun wrapPrivateKeyWithPassword(
        privateKey: PRIVATE_KEY,
        password: String
    ): String

    /**
     * Must mirror wrapPrivateKeyUnprotected by passing the same empty password.
     */
    suspend fun unwrapPrivateKeyUnprotected(privateKeyWrapped: String): PRIVATE_KEY {
        return unwrapPrivateKeyWithPassword(privateKeyWrapped, "")
    }

    suspend fun unwrapPrivateKeyWithPassword(
        privateKeyWrapped: String,
        password: String
    ): PRIVATE_KEY

    suspend fun wrapPublicKey(publicKey: PUBLIC_KEY): String
    suspend fun unwrapPublicKey(publicKeyWrapped: String): PUBLIC_KEY
}
