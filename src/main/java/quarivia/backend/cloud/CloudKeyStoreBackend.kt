/*
 * Implements the key store backend over RPC: each method passes its request unchanged to the RPC
 * client, together with the matching KeyStoreRpc descriptor, and returns what the client yields.
 */
package quarivia.backend.cloud

import quarivia.backend.KeyStoreBackend
import quarivia.core.keystore.backend.KeyStoreRpc
import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse
import quarivia.core.rpc.client.RpcClient

class CloudKeyStoreBackend(
    private val rpcClient: RpcClient
) : KeyStoreBackend {

    override suspend fun setKey(setSpaceKeyRequest: SetSpaceKeyRequest): SetSpaceKeyResponse {
        // The descriptor chosen here decides which remote operation runs, so set and get must not
        // be swapped.
        return rpcClient.invokeRpc(KeyStoreRpc.setKeyDescriptor, setSpaceKeyRequest)
    }

    override suspend fun getKey(getSpaceKeyRequest: GetSpaceKeyRequest): GetSpaceKeyResponse {
        return rpcClient.invokeRpc(KeyStoreRpc.getKeyDescriptor, getSpaceKeyRequest)
    }
}
