/*
 * Turns a typed RPC call into a JSON POST request, and the reply into a typed result or an
 * exception. invokeRpc picks serializers from the descriptor's classes and builds the headers,
 * adding a bearer token when the descriptor asks for authentication. It then hands the body to the
 * subclass's sendPostRequest. The status code decides the outcome, and each path first reports the
 * API state through onApiStateChange: OKAY for 2xx and 4xx, FAILURE for other codes, and
 * UNREACHABLE when sending throws UnavailableException or returns null.
 */
package quarivia.core.rpc.client

import kotlinx.serialization.KSerializer
import kotlinx.serialization.serializer
import quarivia.core.rpc.RpcDescriptor
import quarivia.core.rpc.RpcJson
import quarivia.core.util.BuildInfo
import quarivia.core.util.error.BadRequestResponse
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.error.PermissionDeniedException
import quarivia.core.util.error.UnauthenticatedException
import quarivia.core.util.error.UnavailableException

/**
 * Invokes RPCs as JSON POST requests; the platform sends them through [sendPostRequest].
 * Reports the reachability of the API through [onApiStateChange].
 */
abstract class HttpRpcClient(
    private val buildInfo: BuildInfo,
    private val loadAuthToken: suspend () -> String?,
    val onApiStateChange: suspend (ApiState) -> Unit,
) : RpcClient {

    data class HttpResponse(val statusCode: Int, val headers: Map<String, String>, val body: String)

    private val json = RpcJson.create()

    /**
     * Subclasses perform the transfer. Returning null and throwing UnavailableException both count
     * as the API being unreachable.
     */
    protected abstract suspend fun sendPostRequest(path: String, headers: Map<String, String>, requestBody: String): HttpResponse?

    @Suppress("UNCHECKED_CAST")
    override suspend fun <REQ, RES> invokeRpc(rpcDescriptor: RpcDescriptor<REQ, RES>, request: REQ): RES {
        /**
         * These casts are unchecked, so a descriptor class that does not match REQ or RES fails
         * only during encoding or decoding.
         */
        val requestSerializer = serializer(rpcDescriptor.requestType.java) as KSerializer<REQ>
        val responseSerializer = serializer(rpcDescriptor.responseType.java) as KSerializer<RES>

        val headers = mutableMapOf(
            "content-type" to "application/json",
            "x-quarivia-version" to buildInfo.quariviaVersion
        )
        if (rpcDescriptor.includeAuthentication) {
            // Without a stored token the call fails before any request is sent, and no API state
            // is reported.
            val token = loadAuthToken() ?: throw UnauthenticatedException("Login needed")
            headers["authorization"] = "Bearer $token"
        }

        val response = try {
            sendPostRequest(rpcDescriptor.path, headers, json.encodeToString(requestSerializer, request))
        } catch (e: UnavailableException) {
            onApiStateChange(ApiState.UNREACHABLE)
            throw e
        }
        if (response == null) {
            onApiStateChange(ApiState.UNREACHABLE)
            throw UnavailableException("No response from ${rpcDescriptor.path}")
        }

        when (response.statusCode) {
            in 200..299 -> {
                onApiStateChange(ApiState.OKAY)
                // An empty or whitespace-only body is decoded as an empty JSON object, so response
                // types with no fields still decode.
                return json.decodeFromString(responseSerializer, response.body.ifBlank { "{}" })
            }
            in 400..499 -> {
                onApiStateChange(ApiState.OKAY)
                // A 4xx body that does not decode as BadRequestResponse falls back to an exception
                // chosen by status code. kotlinx SerializationException extends
                // IllegalArgumentException, so decoding errors are caught here.
                val badRequest = try {
                    json.decodeFromString(BadRequestResponse.serializer(), response.body)
                } catch (e: IllegalArgumentException) {
                    null
                }
                if (badRequest != null) throw badRequest.toException()
                // For example, a 409 with an unparsable body throws InvalidArgumentException("HTTP
                // 409 <path>").
                throw when (response.statusCode) {
                    401 -> UnauthenticatedException("HTTP 401 ${rpcDescriptor.path}")
                    403 -> PermissionDeniedException("HTTP 403 ${rpcDescriptor.path}")
                    404 -> NotFoundException("HTTP 404 ${rpcDescriptor.path}")
                    else -> InvalidArgumentException("HTTP ${response.statusCode} ${rpcDescriptor.path}")
                }
            }
            else -> {
                // This branch covers 5xx and also 1xx and 3xx codes, because only 200–499 are
                // handled above.
                onApiStateChange(ApiState.FAILURE)
                throw UnavailableException("HTTP ${response.statusCode} ${rpcDescriptor.path}")
            }
        }
    }
}
