/*
 * Holds the two RPC descriptors of the key store, each tying a request path to its request and
 * response classes: setKeyDescriptor for storing a space key and getKeyDescriptor for reading one.
 */
package quarivia.core.keystore.backend

import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse
import quarivia.core.rpc.RpcDescriptor

object KeyStoreRpc {
    val setKeyDescriptor = RpcDescriptor(
        "/keyStore/setKey",
        SetSpaceKeyRequest::class,
        SetSpaceKeyResponse::class
    )
    val getKeyDescriptor = RpcDescriptor(
        "/keyStore/getKey",
        GetSpaceKeyRequest::class,
        GetSpaceKeyResponse::class
    )
}
