/*
 * Server-side counterpart that binds one descriptor to a suspending request handler.
 */
package quarivia.core.rpc.server

import quarivia.core.rpc.RpcDescriptor

interface RpcServerHandler<REQ, RES> {
    val descriptor: RpcDescriptor<REQ, RES>
    suspend fun handleRequest(request: REQ): RES
}
