/*
 * Serializable reset result: an ID token, the encrypted private key and the public key.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    val idToken: String,
    val privateKeyEncrypted: String,
    val publicKey: String
)
