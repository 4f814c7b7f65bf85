/*
 * Implements the user backend operations by sending each request through an injected RpcClient.
 * Every method passes its request object as received, together with the matching descriptor from
 * UserMgmtRpc, which names the endpoint path and the request and response classes. It returns
 * whatever invokeRpc yields. The class keeps no state of its own beyond the RpcClient.
 */
package quarivia.core.user.backend

import quarivia.core.rpc.client.RpcClient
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
 * The caller supplies the RpcClient, and all eight operations use that one instance, so its
 * configuration applies to every call made here.
 */
class UserMgmtBackendRpcClient(
        private val rpcClient : RpcClient
) : UserMgmtBackend {
    /**
     * Login uses a descriptor built with the fourth argument set to false, as do register,
     * resetPassword and verifyEmail. Exceptions from invokeRpc are not caught here and reach the
     * caller unchanged.
     */
    override suspend fun login(request: UserLoginRequest): UserLoginResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.loginDescriptor, request)
    }

    override suspend fun register(request: UserRegisterRequest): UserRegisterResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.registerDescriptor, request)
    }

    /**
     * The descriptors for getUserDetails, changePassword, storeRecoveryKeys and assumeRole leave
     * the fourth RpcDescriptor argument at its default.
     */
    override suspend fun getUserDetails(request: GetUserDetailsRequest): GetUserDetailsResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.getUserDetailsDescriptor, request)
    }

    override suspend fun changePassword(request: ChangePasswordRequest): ChangePasswordResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.changePasswordDescriptor, request)
    }

    override suspend fun storeRecoveryKeys(request: StoreRecoveryKeysRequest): StoreRecoveryKeysResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.storeRecoveryKeysDescriptor, request)
    }

    override suspend fun resetPassword(request: ResetPasswordRequest): ResetPasswordResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.resetPasswordDescriptor, request)
    }

    override suspend fun assumeRole(request: UserAssumeRoleRequest): UserAssumeRoleResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.assumeRoleDescriptor, request)
    }

    override suspend fun verifyEmail(request: VerifyEmailRequest): VerifyEmailResponse {
        return rpcClient.invokeRpc(UserMgmtRpc.verifyEmailDescriptor, request)
    }
}
