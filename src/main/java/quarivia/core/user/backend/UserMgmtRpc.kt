/*
 * Defines one RpcDescriptor per user backend operation, each tying an endpoint path under /user to
 * the Kotlin classes of its request and response. UserMgmtBackendRpcClient reads these descriptors
 * to route every call, so changing a path or type here changes what the client sends and expects.
 * Because they are properties of an object, the descriptors are built once, when UserMgmtRpc is
 * first accessed, and all callers share them.
 */
package quarivia.core.user.backend

import quarivia.core.rpc.RpcDescriptor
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

object UserMgmtRpc {
    /**
     * The trailing false is passed by position after named arguments. Kotlin accepts this only
     * because the value sits in the fourth parameter's own place. Register, login, resetPassword
     * and verifyEmail set this argument, while the other descriptors take the constructor's
     * default.
     */
    val registerDescriptor = RpcDescriptor(
            path = "/user/register",
            requestType = UserRegisterRequest::class,
            responseType = UserRegisterResponse::class,
            false
    )

    val loginDescriptor = RpcDescriptor(
            path = "/user/login",
            requestType = UserLoginRequest::class,
            responseType = UserLoginResponse::class,
            false
    )

    val getUserDetailsDescriptor = RpcDescriptor(
            path = "/user/get-details",
            requestType = GetUserDetailsRequest::class,
            responseType = GetUserDetailsResponse::class
    )

    val changePasswordDescriptor = RpcDescriptor(
            path = "/user/change-password",
            requestType = ChangePasswordRequest::class,
            responseType = ChangePasswordResponse::class
    )

    val storeRecoveryKeysDescriptor = RpcDescriptor(
            path = "/user/store-recovery-keys",
            requestType = StoreRecoveryKeysRequest::class,
            responseType = StoreRecoveryKeysResponse::class
    )

    val resetPasswordDescriptor = RpcDescriptor(
            path = "/user/reset-password",
            requestType = ResetPasswordRequest::class,
            responseType = ResetPasswordResponse::class,
            false
    )

    /**
     * This path is written in camel case, unlike the hyphenated paths of the other operations.
     */
    val assumeRoleDescriptor = RpcDescriptor(
            path = "/user/assumeRole",
            requestType = UserAssumeRoleRequest::class,
            responseType = UserAssumeRoleResponse::class
    )

    val verifyEmailDescriptor = RpcDescriptor(
            path = "/user/verify-email",
            requestType = VerifyEmailRequest::class,
            responseType = VerifyEmailResponse::class,
            false
    )
}
