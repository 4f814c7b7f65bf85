/*
 * Declares one suspending call whose descriptor fixes both request and response types.
 */
package quarivia.core.rpc.client

import quarivia.core.rpc.RpcDescriptor

interface RpcClient {

    suspend fun <REQ, RES> invokeRpc(
        rpcDescriptor: RpcDescriptor<REQ, RES>,
        request: REQ
    ): RES
}
