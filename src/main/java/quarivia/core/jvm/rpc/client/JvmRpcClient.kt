/*
 * Sends RPC calls over HTTP from the JVM: the base HttpRpcClient passes a path, headers and body
 * to sendPostRequest, which sends them as an HTTP/2 POST to apiEndpoint. The reply returns as the
 * base class's HttpResponse, whatever its status code, and network failures become
 * UnavailableException.
 */
package quarivia.core.jvm.rpc.client

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers
import java.time.Duration

import org.slf4j.LoggerFactory

import quarivia.buildInfo
import quarivia.core.rpc.client.ApiState
import quarivia.core.rpc.client.HttpRpcClient
import quarivia.core.rpc.client.RpcClient
import quarivia.core.util.error.UnavailableException

internal class JvmRpcClient(
    private val apiEndpoint: String,
    private val userAgent: String,
    loadAuthToken: suspend () -> String?,
    onApiStateChange: suspend (ApiState) -> Unit,
) : HttpRpcClient(buildInfo, loadAuthToken, onApiStateChange), RpcClient {
    private val log = LoggerFactory.getLogger(javaClass)

    override suspend fun sendPostRequest(path: String, headers: Map<String, String>, requestBody: String): HttpResponse? {
        log.debug("Invoking RPC $path")
        // The URL is plain string concatenation, so apiEndpoint "A" plus path "/x" gives "A/x"
        // with no slash added or removed.
        val httpRequestBuilder = HttpRequest.newBuilder()
            .uri(URI.create(apiEndpoint + path))
            .timeout(Duration.ofSeconds(40))

        httpRequestBuilder.header("user-agent", userAgent)

        headers.forEach { (k, v) ->
            httpRequestBuilder.header(k, v)
        }

        val httpRequest = httpRequestBuilder.POST(HttpRequest.BodyPublishers.ofString(requestBody)).build()
        val httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .build()

        try {
            val httpResponse = httpClient.send(httpRequest, BodyHandlers.ofString())
            // Only the first value of each response header name is kept, so a header sent twice
            // loses its later values.
            return httpResponse.let {
                HttpResponse(
                    it.statusCode(),
                    it.headers().map().mapValues { it.value.first() },
                    it.body()
                )
            }

        } catch (ex: IOException) {
            // Connection errors and the 40-second timeout both arrive here, because
            // HttpTimeoutException is an IOException.
            throw UnavailableException("Unable to reach API", ex)
        }
    }
}
