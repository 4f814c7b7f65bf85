/*
 * Describes one RPC by its path and its request and response classes; authentication is included
 * unless turned off.
 */
package quarivia.core.rpc

import kotlin.reflect.KClass

data class RpcDescriptor<REQ, RES>(
    val path: String,
    val requestType: KClass<REQ & Any>,
    val responseType: KClass<RES & Any>,
    val includeAuthentication: Boolean = true
)
