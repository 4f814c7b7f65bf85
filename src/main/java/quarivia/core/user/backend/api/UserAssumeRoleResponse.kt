/*
 * Bundles S3 access credentials with the data and upload bucket names, serializable to JSON.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UserAssumeRoleResponse(
    val credentials: S3AccessCredentials,
    val dataBucketName: String,
    val uploadBucketName: String,
) {

    /**
     * Uses the default Json configuration.
     */
    fun toJson() = Json.encodeToString(serializer(), this)

}
