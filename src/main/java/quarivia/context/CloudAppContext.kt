/*
 * Supplies the cloud-backed pieces that AppContext leaves abstract, all created lazily around one
 * shared RPC client aimed at the configured endpoint. Key storage puts a cloud key store in front
 * of the shared local store. Space metadata goes through the RPC space backend, and content goes
 * to an S3 backend whose AWS credentials come from the user-management RPC client. The RPC client
 * attaches the current session's JWT and reports API state changes to the context's event bus.
 */
package quarivia.context

import java.security.PrivateKey
import java.security.PublicKey
import org.slf4j.LoggerFactory
import quarivia.backend.aws.AwsCredentialsService
import quarivia.backend.cloud.CloudKeyStoreBackend
import quarivia.backend.http.JvmS3SpaceContentBackend
import quarivia.client.util.HostInfo
import quarivia.core.jvm.rpc.client.JvmRpcClient
import quarivia.core.rpc.client.RpcClient
import quarivia.core.space.backend.SpaceBackendRpcClient
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.keystore.CachedSpaceKeyStore
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.user.backend.UserMgmtBackendRpcClient
import quarivia.idp.session.SessionStore
import quarivia.idp.session.UserMgmtFrontend
import quarivia.storage.keymanagement.JvmKeyFactory
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.storage.keymanagement.JvmPasswordHasher
import quarivia.storage.keymanagement.keystorage.CloudSpaceKeyStore

/**
 * Components that use the cleartext backend API (as opposed to the encrypting middlewares provided by the frontend).
 */
open class CloudAppContext(appDataFolder: AppDataFolder) : AppContext(appDataFolder) {

    private val log = LoggerFactory.getLogger(this::class.java)

    init {
        log.debug("Creating app context, using app data folder {}", appDataFolder.dir)

        val backendApiEndpoint = applicationProperties.backendApiEndpoint
        log.debug("Using backend $backendApiEndpoint")
    }

    override val sessionStore: SessionStore by lazy {
        // The bound reference evaluates userManagement when this initializer runs, so creating the
        // session store also forces user management and the RPC client.
        SessionStore(userManagement::refreshSessionToken)
    }

    /**
     * Open so subclasses can replace the client, either here or by overriding createRpcClient.
     */
    protected open val rpcClient: RpcClient by lazy {
        createRpcClient()
    }

    override val userManagement: UserMgmtFrontend<PublicKey, PrivateKey> by lazy {
        UserMgmtFrontend(
            credentialsStore = credentialStore,
            userBackend = userMgmtBackend,
            keyFactory = JvmKeyFactory(),
            keyWrapping = keyWrapping,
            passwordHasher = JvmPasswordHasher()
        )
    }

    override val keyStorage: SpaceKeyStore by lazy {
        val cloudKeyStorage = CloudSpaceKeyStore(
            cloudKeyStoreBackend = CloudKeyStoreBackend(rpcClient),
            credentialStore = credentialStore,
            keyWrapping = JvmKeyWrapping()
        )

        // The cloud store is the first layer and the shared local store the second.
        CachedSpaceKeyStore(cloudKeyStorage, localKeyStorage)
    }

    private val userMgmtBackend: UserMgmtBackendRpcClient by lazy {
        UserMgmtBackendRpcClient(rpcClient)
    }

    private val awsCredentialsService by lazy {
        AwsCredentialsService(
            userMgmtBackend = userMgmtBackend
        )
    }

    override val persistingSpaceBackend: SpaceBackend by lazy {
        SpaceBackendRpcClient(rpcClient)
    }

    override val persistingSpaceContentBackend: SpaceContentBackend by lazy {
        JvmS3SpaceContentBackend(
            awsCredentialsService = awsCredentialsService
        )
    }

    /**
     * The token lambda reads sessionStore on each request rather than at construction, which
     * avoids an initialization cycle, since sessionStore needs userManagement and therefore this
     * client.
     */
    protected open fun createRpcClient(): RpcClient = JvmRpcClient(
        apiEndpoint = applicationProperties.backendApiEndpoint,
        userAgent = HostInfo.userAgent,
        loadAuthToken = { sessionStore.getSession().jwtToken },
        onApiStateChange = apiStateEventBus::emit
    )
}
