/*
 * Keeps space keys on a cloud backend, each wrapped with the logged-in user's key pair. The key
 * pair comes from the CredentialsStore on every call. Storing wraps the key with the user's public
 * key and sends the result. Loading fetches the wrapped text and unwraps it with the user's
 * private key. Because of this, a user can only read keys stored under their own key pair.
 */
package quarivia.storage.keymanagement.keystorage

import quarivia.backend.cloud.CloudKeyStoreBackend
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.util.error.NotFoundException
import quarivia.idp.session.CredentialsStore
import quarivia.storage.keymanagement.KeyWrapping

class CloudSpaceKeyStore<PUBLIC_KEY, PRIVATE_KEY>(
    private val cloudKeyStoreBackend: CloudKeyStoreBackend,
    private val credentialStore: CredentialsStore<PUBLIC_KEY, PRIVATE_KEY>,
    private val keyWrapping: KeyWrapping<PUBLIC_KEY, PRIVATE_KEY>
) : SpaceKeyStore {
    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? {
        // A NotFoundException from the backend becomes null, so a missing key is not an error
        // here.
        val response = try {
            cloudKeyStoreBackend.getKey(GetSpaceKeyRequest(spaceId, spaceKeyId))
        } catch (_: NotFoundException) {
            null
        }
        // Credentials are read before the null check below, so a user with no private key gets an
        // exception even when the key is absent.
        val loginCredentials = credentialStore.getLoginCredentials()
        val privateKey = loginCredentials.privateKey ?: throw Exception("No private key set for user")

        if (response == null) return null
        return keyWrapping.unwrapSpaceKey(privateKey, response.bytes)
    }

    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        val loginCredentials = credentialStore.getLoginCredentials()
        val publicKey = loginCredentials.publicKey ?: throw Exception("No public key set for user")

        // The wrapped text, not the raw key, is what the backend receives.
        val wrapped = keyWrapping.wrapSpaceKey(publicKey, spaceKey)
        cloudKeyStoreBackend.setKey(
            SetSpaceKeyRequest(
                spaceId,
                spaceKey.id,
                wrapped
            )
        )
    }
}
