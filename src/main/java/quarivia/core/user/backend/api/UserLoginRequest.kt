package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

/**
 * captchaResponse may be null; email and passwordHash are never null.
 */
@Serializable
data class UserLoginRequest(
    val email: String,
    val passwordHash: String,
    val captchaResponse: String?
) {

    // Only the e-mail is shown, so the password hash and captcha response stay out of logs.
    override fun toString() = "UserLoginRequest(email=$email)"

}
