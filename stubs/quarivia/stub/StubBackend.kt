// Stand-in for the Quarivia cloud API and S3, for tests and local runs; not part of the product.
package quarivia.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer
import org.gaul.s3proxy.S3Proxy
import org.gaul.s3proxy.auth.AuthenticationType
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore
import org.slf4j.LoggerFactory
import quarivia.core.keystore.backend.KeyStoreRpc
import quarivia.core.rpc.RpcDescriptor
import quarivia.core.rpc.RpcJson
import quarivia.core.space.backend.SpaceBackendRpc
import quarivia.core.user.backend.UserMgmtRpc
import quarivia.core.util.error.BadRequestResponse
import quarivia.core.util.error.InvalidArgumentException
import quarivia.core.util.error.StandardException

/**
 * The cloud API (JSON over HTTP POST, as HttpRpcClient sends it) and an in-memory S3 (s3proxy), both on 127.0.0.1.
 * Port 0 takes a free port. Users are given as email to password.
 */
class StubBackend(private val userPasswords: Map<String, String>, port: Int = 0, s3Port: Int = 0) : AutoCloseable {

    companion object {
        const val DATA_BUCKET = "quarivia-data"
        const val UPLOAD_BUCKET = "quarivia-upload"
    }

    private val log = LoggerFactory.getLogger(javaClass)
    private val json = RpcJson.create()

    private val blobStore = TransientNio2BlobStore()
    /**
     * Requests are not checked for signatures and objects live only in memory, unlike S3, which
     * rejects unsigned requests to private buckets and keeps objects across restarts.
     */
    private val s3 = S3Proxy.builder()
        .blobStore(blobStore)
        .endpoint(URI("http://127.0.0.1:$s3Port"))
        .awsAuthentication(AuthenticationType.NONE, null, null)
        .ignoreUnknownHeaders(true)
        .build()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    private val users = StubUsers(DATA_BUCKET, UPLOAD_BUCKET)
    private val spaces = StubSpaces(blobStore, DATA_BUCKET, UPLOAD_BUCKET)

    /** Value of `backend_api_endpoint` in the client's application.properties */
    val apiEndpoint get() = "http://localhost:${http.address.port}"

    /** Value of `AWS_ENDPOINT_URL_S3` (or system property `aws.endpointUrlS3`) for the client */
    val s3Endpoint get() = "http://127.0.0.1:${s3.port}"

    // userId is 0 on paths without authentication
    private class Route<REQ, RES>(val descriptor: RpcDescriptor<REQ, RES>, val handle: suspend (userId: Int, REQ) -> RES)

    private val routes = listOf(
        Route(UserMgmtRpc.loginDescriptor) { _, request -> users.login(request) },
        Route(UserMgmtRpc.assumeRoleDescriptor) { _, request -> users.assumeRole(request) },
        Route(KeyStoreRpc.setKeyDescriptor, spaces::setKey),
        Route(KeyStoreRpc.getKeyDescriptor, spaces::getKey),
        Route(SpaceBackendRpc.listSpacesDescriptor) { userId, _ -> spaces.listSpaces(userId) },
        Route(SpaceBackendRpc.createSpaceDescriptor, spaces::createSpace),
        Route(SpaceBackendRpc.cloneSpaceDescriptor, spaces::cloneSpace),
        Route(SpaceBackendRpc.loadMetadataByCommitDescriptor, spaces::loadMetadataByCommit),
        Route(SpaceBackendRpc.putMetadataDescriptor, spaces::putMetadata),
    ).associateBy { it.descriptor.path }

    fun start(): StubBackend {
        s3.start()
        blobStore.createContainer(DATA_BUCKET)
        blobStore.createContainer(UPLOAD_BUCKET)
        runBlocking { userPasswords.forEach { (email, password) -> users.add(email, password) } }
        http.createContext("/", ::handle)
        http.start()
        return this
    }

    /** Registers another user while running */
    fun addUser(email: String, password: String) = synchronized(this) { runBlocking { users.add(email, password) } }

    override fun close() {
        http.stop(0)
        s3.stop()
    }

    // Requests are handled one at a time (the server's default executor, and the lock that addUser shares)
    private fun handle(exchange: HttpExchange): Unit = synchronized(this) { exchange.use {
        val route = routes[exchange.requestURI.path]
        val (status, body) = if (route == null || exchange.requestMethod != "POST") {
            404 to ""
        } else try {
            val userId = if (route.descriptor.includeAuthentication) {
                users.authenticate(exchange.requestHeaders.getFirst("authorization")).id
            } else 0
            200 to runBlocking { route.invoke(userId, exchange.requestBody.readBytes().decodeToString()) }
        } catch (e: Exception) {
            val error = when (e) {
                is StandardException -> e
                is SerializationException -> InvalidArgumentException(e.message)
                else -> null
            }
            if (error == null) {
                log.error("Failed on ${exchange.requestURI.path}", e)
                500 to e.toString()
            } else {
                val date = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).toString()
                400 to BadRequestResponse(date, error.errorCode.name, error.fineCode, error.details).toJson()
            }
        }
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.set("content-type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    } }

    @Suppress("UNCHECKED_CAST")
    private suspend fun <REQ, RES> Route<REQ, RES>.invoke(userId: Int, requestBody: String): String {
        val request = json.decodeFromString(serializer(descriptor.requestType.java) as KSerializer<REQ>, requestBody)
        val response = handle(userId, request)
        return json.encodeToString(serializer(descriptor.responseType.java) as KSerializer<RES>, response)
    }
}

/** `--port PORT --s3-port PORT --user EMAIL:PASSWORD ...` (ports default to 8080 and 8081; 0 takes a free port) */
fun main(args: Array<String>) {
    var port = 8080
    var s3Port = 8081
    val users = mutableMapOf<String, String>()
    val arguments = args.iterator()
    try {
        while (arguments.hasNext()) {
            when (val option = arguments.next()) {
                "--port" -> port = arguments.next().toInt()
                "--s3-port" -> s3Port = arguments.next().toInt()
                "--user" -> arguments.next().split(':', limit = 2).let { (email, password) -> users[email] = password }
                else -> throw IllegalArgumentException(option)
            }
        }
    } catch (e: Exception) {
        System.err.println("Usage: --port PORT --s3-port PORT --user EMAIL:PASSWORD ... (not understood: ${e.message})")
        exitProcess(2)
    }

    val backend = StubBackend(users, port, s3Port).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.close() })
    println("Quarivia backend stand-in running, users: ${users.keys.joinToString()}")
    println("Line for \$QUARIVIA_DATA_DIR/application.properties:")
    println("backend_api_endpoint=${backend.apiEndpoint}")
    println("Environment of the client:")
    println("AWS_ENDPOINT_URL_S3=${backend.s3Endpoint}")
    Thread.currentThread().join()
}
