/*
 * Holds a user's email, password hash and key pair, and converts them to and from JSON through
 * SerializableLoginCredentials. The keys are wrapped with the KeyWrapping passed in, so fromJson
 * must be given one that can unwrap what toJson wrapped.
 */
package quarivia.idp.session

import quarivia.storage.keymanagement.KeyWrapping

data class LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>(
    val email: String,
    val passwordHash: String,
    val privateKey: PRIVATE_KEY,  // Unwrapped private key
    val publicKey: PUBLIC_KEY
) {
    /**
     * Only the email is printed, so logging an instance shows neither the hash nor the keys.
     */
    override fun toString(): String {
        return email
    }

    /**
     * Serializes this instance to json while wrapping its keys
     *
     * @throws SerializationException if the serialization fails
     */
    suspend fun toJson(keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>): String {
        // The unprotected wrapping variant is used, and its result goes into the JSON as returned.
        val wrappedPrivateKey = keyWrapping.wrapPrivateKeyUnprotected(privateKey)
        val wrappedPublicKey = keyWrapping.wrapPublicKey(publicKey)
        val serializableCredentials =
            SerializableLoginCredentials(email, passwordHash, wrappedPrivateKey, wrappedPublicKey)
        return kotlinx.serialization.json.Json.encodeToString(
            SerializableLoginCredentials.serializer(),
            serializableCredentials,
        )
    }

    companion object {
        /**
         * Deserializes the passed json and unwraps the keys.
         *
         * @return the credentials, or null if the deserialization fails or a key cannot be unwrapped
         */
        suspend fun <PUBLIC_KEY, PRIVATE_KEY> fromJson(
            json: String,
            keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>
        ): LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>? {
            try {
                val serializableCredentials =
                    kotlinx.serialization.json.Json.decodeFromString(
                        SerializableLoginCredentials.serializer(),
                        json,
                    )
                val privateKey =
                    keyWrapping.unwrapPrivateKeyUnprotected(serializableCredentials.privateKey)
                val publicKey = keyWrapping.unwrapPublicKey(serializableCredentials.publicKey)
                return LoginCredentials(
                    serializableCredentials.email,
                    serializableCredentials.passwordHash,
                    privateKey,
                    publicKey,
                )
            } catch (e: IllegalArgumentException) {
                return null
            }
        }
    }
}
