// Stand-in for the Quarivia cloud API and S3, for tests and local runs; not part of the product.
package quarivia.stub

import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Base64
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import quarivia.core.user.UsagePlan
import quarivia.core.user.UserContact
import quarivia.core.user.backend.UserMgmtBackend
import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.ChangePasswordResponse
import quarivia.core.user.backend.api.GetUserDetailsRequest
import quarivia.core.user.backend.api.GetUserDetailsResponse
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.ResetPasswordResponse
import quarivia.core.user.backend.api.S3AccessCredentials
import quarivia.core.user.backend.api.StoreRecoveryKeysRequest
import quarivia.core.user.backend.api.StoreRecoveryKeysResponse
import quarivia.core.user.backend.api.UserAssumeRoleRequest
import quarivia.core.user.backend.api.UserAssumeRoleResponse
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.user.backend.api.UserLoginResponse
import quarivia.core.user.backend.api.UserRegisterRequest
import quarivia.core.user.backend.api.UserRegisterResponse
import quarivia.core.user.backend.api.VerifyEmailRequest
import quarivia.core.user.backend.api.VerifyEmailResponse
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.UnauthenticatedException
import quarivia.idp.session.CredentialsStore
import quarivia.idp.session.LoginCredentials
import quarivia.idp.session.UserMgmtFrontend
import quarivia.storage.keymanagement.JvmKeyFactory
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.storage.keymanagement.JvmPasswordHasher

/**
 * Users and their sessions. Users are registered through the client's own [UserMgmtFrontend], which calls
 * [register] here, so password hash and wrapped keys come from the client's crypto.
 */
class StubUsers(private val dataBucketName: String, private val uploadBucketName: String) : UserMgmtBackend {

    class User(val id: Int, val registration: UserRegisterRequest)

    private val usersByEmail = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, Pair<User, Long>>()
    private val random = SecureRandom()
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    suspend fun add(email: String, password: String) {
        val noCredentials = object : CredentialsStore<PublicKey, PrivateKey> {
            override suspend fun getLoginCredentialsOrNull(): LoginCredentials<PublicKey, PrivateKey>? = null
            override suspend fun storeLoginCredentials(loginCredentials: LoginCredentials<PublicKey, PrivateKey>) {}
            override fun clearLoginCredentials() {}
        }
        val name = email.substringBefore('@')
        UserMgmtFrontend(noCredentials, this, JvmKeyFactory(), JvmKeyWrapping(), JvmPasswordHasher())
            .register(email, password, "", null, UserContact(false, name, name), UsagePlan.UNLIMITED.id, "en")
    }

    /** The user of a bearer token from [login]. */
    fun authenticate(authorization: String?): User {
        val (user, expiration) = sessions[authorization?.removePrefix("Bearer ")]
            ?: throw UnauthenticatedException("Unknown session")
        if (expiration < Clock.System.now().epochSeconds) throw UnauthenticatedException("Session expired")
        return user
    }

    override suspend fun register(request: UserRegisterRequest): UserRegisterResponse {
        usersByEmail[request.email] = User(usersByEmail.size + 1, request)
        return UserRegisterResponse()
    }

    override suspend fun login(request: UserLoginRequest): UserLoginResponse {
        val user = usersByEmail[request.email]?.takeIf { it.registration.passwordHash == request.passwordHash }
            ?: throw UnauthenticatedException("Wrong email or password")
        val expiration = Clock.System.now().epochSeconds + 3600
        val claims = buildJsonObject {
            put("sub", JsonPrimitive(user.id))
            put("email", JsonPrimitive(user.registration.email))
            put("name", JsonPrimitive(user.registration.contact.firstName))
            put("mfa", JsonPrimitive(false))
            put("exp", JsonPrimitive(expiration))
            put("plan", JsonPrimitive(user.registration.planId))
        }
        val idToken = listOf("""{"alg":"none","typ":"JWT"}""".encodeToByteArray(),
            claims.toString().encodeToByteArray(),
            ByteArray(32).also { random.nextBytes(it) }
        ).joinToString(".") { base64Url.encodeToString(it) }
        sessions[idToken] = user to expiration
        return UserLoginResponse(idToken, user.registration.privateKeyEncryptedBase64, user.registration.publicKeyBase64)
    }

    override suspend fun assumeRole(request: UserAssumeRoleRequest): UserAssumeRoleResponse {
        // Fixed credentials that the S3 side here never checks, unlike S3, which rejects requests
        // signed with unknown keys.
        val credentials = S3AccessCredentials("stub", "stub", "stub", Clock.System.now().epochSeconds + 3600)
        return UserAssumeRoleResponse(credentials, dataBucketName, uploadBucketName)
    }

    override suspend fun changePassword(request: ChangePasswordRequest): ChangePasswordResponse = unsupported()

    override suspend fun storeRecoveryKeys(request: StoreRecoveryKeysRequest): StoreRecoveryKeysResponse = unsupported()

    override suspend fun resetPassword(request: ResetPasswordRequest): ResetPasswordResponse = unsupported()

    override suspend fun getUserDetails(request: GetUserDetailsRequest): GetUserDetailsResponse = unsupported()

    override suspend fun verifyEmail(request: VerifyEmailRequest): VerifyEmailResponse = unsupported()

    private fun unsupported(): Nothing = throw InvalidArgumentException("Not offered by the stand-in")
}
