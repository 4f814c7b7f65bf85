/*
 * Wraps an RPC call as a route path plus its request body carried as a string, decodable from
 * JSON.
 */
package quarivia.core.rpc

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class DirectRpcEnvelope(
    val path: String,
    val requestBody: String
) {
    companion object {

        val dummyInstance = """{
            "path": "",
            "requestBody": ""
        }"""

        /**
         * Uses the default Json, so unknown keys throw, unlike the instance from RpcJson.create().
         */
        fun fromJson(requestJson: String): DirectRpcEnvelope {
            return Json.decodeFromString(requestJson)
        }

    }

}
