package quarivia.idp.session

import quarivia.hashGenerator
import quarivia.core.logging.PicologLogger
import quarivia.core.user.UserContact
import quarivia.core.user.backend.UserMgmtBackend
import quarivia.core.user.backend.api.ChangePasswordRequest
import quarivia.core.user.backend.api.NewSecret
import quarivia.core.user.backend.api.ResetPasswordRequest
import quarivia.core.user.backend.api.StoreRecoveryKeysRequest
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.user.backend.api.UserRegisterRequest
import quarivia.core.user.backend.api.VerifyEmailRequest
import quarivia.core.user.backend.api.VerifyEmailResponse
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.UnauthenticatedException
import quarivia.storage.keymanagement.KeyFactory
import quarivia.storage.keymanagement.KeyWrapping
import quarivia.storage.keymanagement.PasswordHasher

/**
 * Facilitates user management and keeps the user's login credentials in the credentials store
 */
class UserMgmtFrontend<PUBLIC_KEY, PRIVATE_KEY>(
    private val credentialsStore: CredentialsStore<PUBLIC_KEY, PRIVATE_KEY>,
    private val userBackend: UserMgmtBackend,
    private val keyFactory: KeyFactory<PUBLIC_KEY, PRIVATE_KEY>,
    private val keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>,
    private val passwordHasher: PasswordHasher)
{
    private val log = PicologLogger.create("quarivia.idp.session.UserMgmtFrontend")
    /**
     * Used in place of the email as the first argument to hashPassword for recovery keys, so a
     * given key hashes the same way in createRecoveryKeys and resetPasswordWithRecoveryKey,
     * whatever account it belongs to.
     */
    private val recoveryKeySalt = "nosalt"

    /**
     * Creates a new RSA-OAEP key pair on the client. The backend receives only the private key
     * wrapped with the password, the wrapped public key and a password hash, never the plain
     * password.
     */
    suspend fun register(email: String,
                         password: String,
                         captchaResponse: String,
                         partnerCode: String?,
                         contact: UserContact,
                         planId: Int,
                         preferredLanguage: String)
    {
        val keyPair = keyFactory.createRsaOaepKeyPair()
        val privateKeyEncryptedBase64 = keyWrapping.wrapPrivateKeyWithPassword(keyPair.privateKey, password)
        val publicKeyBase64 = keyWrapping.wrapPublicKey(keyPair.publicKey)
        // The email is part of the hash input, so login and changePassword must hash with the same
        // email to get a matching value.
        val passwordHash = passwordHasher.hashPassword(email, password)

        val registerRequest = UserRegisterRequest(email, passwordHash, captchaResponse, publicKeyBase64,
            privateKeyEncryptedBase64, partnerCode, contact, planId, preferredLanguage)

        userBackend.register(registerRequest)
    }

    /**
     * Sends only the hash to the backend, then uses the plain password to unwrap the returned
     * private key. Email, hash and both keys are cached in the credentials store for later calls.
     */
    suspend fun login(email: String, password: String, captchaResponse: String? = null): SessionToken {
        log.info("Attempting login with '$email'")

        // Checked before hashing, so an empty field fails here without a backend request.
        if (email.isEmpty() || password.isEmpty()) {
            throw InvalidArgumentException("Email and password are required")
        }

        val passwordHash = passwordHasher.hashPassword(email, password)
        val request = UserLoginRequest(email, passwordHash, captchaResponse)

        val loginResponse = userBackend.login(request)
        val sessionToken = SessionToken(loginResponse.idToken)
        val privateKey = keyWrapping.unwrapPrivateKeyWithPassword(loginResponse.privateKeyEncryptedBase64, password)
        val publicKey = keyWrapping.unwrapPublicKey(loginResponse.publicKeyBase64)

        // Stored only after both keys are unwrapped, so if unwrapping throws, the store keeps
        // whatever it held before.
        val credentials = LoginCredentials(email, passwordHash, privateKey, publicKey)
        credentialsStore.storeLoginCredentials(credentials)

        return sessionToken
    }

    /**
     * @throws [UnauthenticatedException]
     */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        val credentials = credentialsStore.getLoginCredentials()
        // Compares against the cached hash, computed with the same email, so a wrong old password
        // is rejected without contacting the backend.
        val oldPasswordHash = passwordHasher.hashPassword(credentials.email, oldPassword)

        if (oldPasswordHash != credentials.passwordHash) {
            throw UnauthenticatedException("Old password is invalid")
        }

        changePassword(newPassword)
    }

    /**
     * Wraps the same cached private key under the new password. The key pair itself does not
     * change.
     */
    private suspend fun changePassword(newPassword: String) {
        log.info("Changing password")
        val credentials = credentialsStore.getLoginCredentials()
        val newPasswordHash = passwordHasher.hashPassword(credentials.email, newPassword)
        val newPrivateKeyEncrypted = keyWrapping.wrapPrivateKeyWithPassword(credentials.privateKey, newPassword)

        val newSecret = NewSecret(newPasswordHash, newPrivateKeyEncrypted)
        // The currently cached hash serves as the old secret. After a recovery-key reset, this is
        // the recovery key hash that resetPasswordWithRecoveryKey stored.
        val request = ChangePasswordRequest(credentials.passwordHash, newSecret)
        userBackend.changePassword(request)

        // Written only after the backend call returns, so a failed request leaves the previous
        // hash cached.
        val newCredentials = credentials.copy(passwordHash = newPasswordHash)
        credentialsStore.storeLoginCredentials(newCredentials)
    }

    suspend fun createRecoveryKeys(): List<String> {
        log.info("Creating new recovery keys")
        val credentials = credentialsStore.getLoginCredentials()

        // Five random strings from createSalt(18). Each one later wraps its own copy of the
        // private key.
        val recoveryKeys = buildList {
            repeat(5) {
                add(hashGenerator.createSalt(18))
            }
        }

        // Each key yields a pair of its hash and the private key wrapped with it, in the same
        // order as recoveryKeys.
        val secrets = recoveryKeys.map { recoveryKey ->
            val recoveryKeyHash = passwordHasher.hashPassword(recoveryKeySalt, recoveryKey)
            val recoveryKeyEncrypted = keyWrapping.wrapPrivateKeyWithPassword(credentials.privateKey, recoveryKey)
            NewSecret(recoveryKeyHash, recoveryKeyEncrypted)
        }

        userBackend.storeRecoveryKeys(StoreRecoveryKeysRequest(secrets))
        // The plain keys exist only in this return value, since the backend receives just hashes
        // and wrapped keys.
        return recoveryKeys
    }

    suspend fun resetPasswordWithRecoveryKey(email: String, recoveryKey: String, captchaResponse: String): SessionToken {
        log.info("Resetting password")

        // Uses the same fixed first argument as createRecoveryKeys, so the hash matches the one
        // the backend stored.
        val recoveryKeyHash = passwordHasher.hashPassword(recoveryKeySalt, recoveryKey)
        val request = ResetPasswordRequest(email, recoveryKeyHash, captchaResponse)

        val resetResponse = userBackend.resetPassword(request)
        val sessionToken = SessionToken(resetResponse.idToken)
        val privateKey = keyWrapping.unwrapPrivateKeyWithPassword(resetResponse.privateKeyEncrypted, recoveryKey)
        val publicKey = keyWrapping.unwrapPublicKey(resetResponse.publicKey)

        // The recovery key hash is stored in place of a password hash until
        // setNewPasswordAfterReset replaces it.
        val credentials = LoginCredentials(email, recoveryKeyHash, privateKey, publicKey)
        credentialsStore.storeLoginCredentials(credentials)

        log.info("Password reset complete")
        return sessionToken
    }

    /**
     * Skips the old-password check because the cached credentials already come from the
     * recovery-key reset.
     */
    suspend fun setNewPasswordAfterReset(newPassword: String) {
        changePassword(newPassword)
    }

    /**
     * @returns null if unable to refresh
     */
    suspend fun refreshSessionToken(): SessionToken? {
        // Returns null when nobody is logged in, before any backend call.
        val loginCredentials = credentialsStore.getLoginCredentialsOrNull()
        if (loginCredentials == null) {
            return null
        }

        log.info("Refreshing session of ${loginCredentials.email}")
        try {
            // Logs in again with the cached hash, so no password is needed. A new token is
            // returned, but the stored credentials are left untouched.
            val request = UserLoginRequest(loginCredentials.email, loginCredentials.passwordHash, null)
            val loginResponse = userBackend.login(request)
            return SessionToken(loginResponse.idToken)
        }
        catch (e: UnauthenticatedException) {
            log.warn("Unable to refresh session", e)
            return null
        }
    }

    suspend fun logout() {
        log.info("Logout")
        // Clears only the locally cached credentials and sends no backend request.
        credentialsStore.clearLoginCredentials()
    }

    /**
     * Passed straight to the backend, without using or changing the cached credentials.
     */
    suspend fun verifyEmail(request: VerifyEmailRequest): VerifyEmailResponse {
        return userBackend.verifyEmail(request)
    }
}
