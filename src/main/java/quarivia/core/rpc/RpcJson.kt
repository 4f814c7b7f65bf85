/*
 * Builds a lenient Json that leaves out null properties when encoding and skips unknown keys when
 * decoding.
 */
package quarivia.core.rpc

import kotlinx.serialization.json.Json

object RpcJson {

    fun create(): Json {
        return Json {
            explicitNulls = false
            ignoreUnknownKeys = true
        }
    }

}
