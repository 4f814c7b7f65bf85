/*
 * Wraps an HttpRpcClient so the API can be switched off at will: while online is true, calls go to
 * the delegate with a one-second limit, and while it is false, each call fails at once with
 * UnavailableException.
 */
package quarivia.core.jvm.rpc.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import quarivia.core.rpc.RpcDescriptor
import quarivia.core.rpc.client.ApiState
import quarivia.core.rpc.client.HttpRpcClient
import quarivia.core.rpc.client.RpcClient
import quarivia.core.util.error.UnavailableException

class SpyRpcClient(private val delegate: HttpRpcClient) : RpcClient {
    var online = true

    override suspend fun <REQ, RES> invokeRpc(rpcDescriptor: RpcDescriptor<REQ, RES>, request: REQ): RES {

        if (online) {
            return withTimeout(1000) {
                delegate.invokeRpc(rpcDescriptor, request)
            }
        } else {
            // Simulate an outage: report the API as unreachable and fail the call
            GlobalScope.launch(Dispatchers.Default) {
                delegate.onApiStateChange(ApiState.UNREACHABLE)
            }
            throw UnavailableException("SPY: Failed to connect to API")
        }

    }

}
