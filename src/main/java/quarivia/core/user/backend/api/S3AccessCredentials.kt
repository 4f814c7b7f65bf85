package quarivia.core.user.backend.api

import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

/**
 * Temporary S3 credentials
 *
 * @param expiration Expiration date/time in seconds from January 1, 1970 UTC
 */
@Serializable
data class S3AccessCredentials(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val expiration: Long
) {
    /**
     * Returns true if the credentials will expire soon (in less than 300 seconds)
     */
    fun isRefreshNeeded(): Boolean = expiration - Clock.System.now().epochSeconds < 300

    /**
     * Leaves out secretAccessKey and sessionToken, so printing or logging these credentials does
     * not show either secret.
     */
    override fun toString() = "S3AccessCredentials(accessKeyId=$accessKeyId, expiration=$expiration)"
}
