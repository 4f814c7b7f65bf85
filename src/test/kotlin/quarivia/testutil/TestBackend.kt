package quarivia.testutil

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.idp.session.SessionToken
import quarivia.stub.StubBackend

/**
 * The backend stand-in (stubs/), started once per JVM on free ports, and app contexts pointed at it.
 */
object TestBackend {
    const val EMAIL = "alice@example.com"
    const val PASSWORD = "secret"

    /**
     * Started on first use and kept for the rest of the JVM; the S3 system property is set at that
     * moment.
     */
    val backend: StubBackend by lazy {
        StubBackend(mapOf(EMAIL to PASSWORD)).start().also {
            // read when the client builds its S3 client
            System.setProperty("aws.endpointUrlS3", it.s3Endpoint)
        }
    }

    /** A [CloudAppContext] on a fresh data folder (or [dataDir]) whose application.properties names the stand-in */
    fun createAppContext(dataDir: Path = Files.createTempDirectory("quarivia-test")): CloudAppContext {
        val properties = dataDir.resolve("application.properties")
        // An existing properties file is kept as it is, so a reused dataDir keeps whatever
        // endpoint it already names.
        if (Files.notExists(properties)) Files.writeString(properties, "backend_api_endpoint=${backend.apiEndpoint}\n")
        return CloudAppContext(AppDataFolder(dataDir))
    }

    private var userCount = 0

    /** Registers a new user without spaces on the stand-in; returns its email (password [PASSWORD]) */
    fun newUser(): String = "user${++userCount}@example.com".also { backend.addUser(it, PASSWORD) }

    /**
     * The token is also stored in the context's sessionStore.
     */
    fun login(appContext: AppContext, email: String = EMAIL, password: String = PASSWORD): SessionToken =
        runBlocking { appContext.userManagement.login(email, password) }.also { appContext.sessionStore.setSession(it) }

    fun createLoggedInAppContext(email: String = EMAIL, password: String = PASSWORD): CloudAppContext =
        createAppContext().also { login(it, email, password) }
}
