package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable
import quarivia.core.user.UserContact

/**
 * partnerCode is the only nullable field; with no defaults, decoding throws when any other field
 * is missing.
 */
@Serializable
data class UserRegisterRequest(
    val email: String,
    val passwordHash: String,
    val captchaResponse: String,
    val publicKeyBase64: String,
    val privateKeyEncryptedBase64: String,
    val partnerCode: String?,
    val contact: UserContact,
    val planId: Int,
    val preferredLanguage: String
) {

    // Only the e-mail is shown, so the password hash and keys stay out of logs.
    override fun toString() = "UserRegisterRequest(email=$email)"

}
