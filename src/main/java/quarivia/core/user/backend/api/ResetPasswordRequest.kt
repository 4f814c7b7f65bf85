/*
 * Serializable password-reset request made of an e-mail, a recovery key hash and a captcha
 * response.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val recoveryKeyHash: String,
    val captchaResponse: String
)
