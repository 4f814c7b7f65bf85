/*
 * Serializable login result: an ID token plus the Base64 encrypted private key and public key.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class UserLoginResponse(
    val idToken: String,
    val privateKeyEncryptedBase64: String,
    val publicKeyBase64: String
)
