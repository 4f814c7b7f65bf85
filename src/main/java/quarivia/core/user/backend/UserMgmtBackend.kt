/*
 * Declares the user account operations a backend offers: registration, login, password change and
 * reset, recovery key storage, role assumption, user detail lookup and email verification. Each
 * operation is a suspend function that takes one request object and returns its own response type.
 * Callers therefore run them from a coroutine, and an implementation such as the RPC client in
 * this package can wait on I/O without blocking a thread.
 */
package quarivia.core.user.backend

import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.ChangePasswordResponse
import quarivia.core.user.backend.api.GetUserDetailsRequest
import quarivia.core.user.backend.api.GetUserDetailsResponse
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.ResetPasswordResponse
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

/**
 * Callers depend on this interface rather than on a transport, so another implementation can be
 * supplied without changing them.
 */
interface UserMgmtBackend {
    suspend fun register(request : UserRegisterRequest) : UserRegisterResponse
    suspend fun login(request : UserLoginRequest) : UserLoginResponse
    suspend fun changePassword(request : ChangePasswordRequest) : ChangePasswordResponse
    suspend fun storeRecoveryKeys(request : StoreRecoveryKeysRequest) : StoreRecoveryKeysResponse
    suspend fun resetPassword(request : ResetPasswordRequest) : ResetPasswordResponse
    suspend fun assumeRole(request: UserAssumeRoleRequest) : UserAssumeRoleResponse
    suspend fun getUserDetails(request : GetUserDetailsRequest) : GetUserDetailsResponse
    suspend fun verifyEmail(request: VerifyEmailRequest) : VerifyEmailResponse
}
