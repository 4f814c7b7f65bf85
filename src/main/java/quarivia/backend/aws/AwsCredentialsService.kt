/*
 * Caches the S3 role credentials assumed for each space id, and asks the user management backend
 * for new ones when none are cached or the cached ones need a refresh.
 */
package quarivia.backend.aws

import com.quarivia.objectstore.concurrentHashMap
import quarivia.core.logging.PicologLogger
import quarivia.core.user.backend.UserMgmtBackend
import quarivia.core.user.backend.api.UserAssumeRoleRequest
import quarivia.core.user.backend.api.UserAssumeRoleResponse

class AwsCredentialsService(
    private val userMgmtBackend: UserMgmtBackend
) {

    private val log = PicologLogger.create("quarivia.backend.aws.AwsCredentialsService")

    private val assumeRoleCache = concurrentHashMap<Int, UserAssumeRoleResponse>()

    suspend fun getS3AccessCredentials(spaceId: Int): UserAssumeRoleResponse {
        assumeRoleCache[spaceId].let { existingResponse ->
            if (existingResponse == null || existingResponse.credentials.isRefreshNeeded()) {
                log.debug("Assuming S3 role")
                val response = userMgmtBackend.assumeRole(UserAssumeRoleRequest(spaceId))
                assumeRoleCache[spaceId] = response
            }
        }
        // The map is read again here, so the result is the entry just stored or the one found
        // still valid.
        return assumeRoleCache[spaceId]!!
    }
}
