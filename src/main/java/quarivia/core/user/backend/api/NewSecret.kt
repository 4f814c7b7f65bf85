/*
 * Serializable pair of a password hash and an encrypted private key.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class NewSecret(
    val passwordHash: String,
    val privateKeyEncrypted: String
)
