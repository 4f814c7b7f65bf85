/*
 * Wires together the client services shared over one app data folder: database, metadata cache,
 * credential and key stores, and encrypting wrappers around backends. Subclasses supply user
 * management, session store, key storage and the persisting space and content backends. The
 * encrypting backends, frontend service and sync managers read those abstract members only on
 * first access. Closing the context closes the database.
 */
package quarivia.context

import java.security.PrivateKey
import java.security.PublicKey
import kotlinx.coroutines.flow.MutableSharedFlow
import quarivia.createAesEncryptor
import quarivia.context.config.ApplicationProperties
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.encryption.backend.EncryptingSpaceBackend
import quarivia.core.encryption.backend.EncryptingSpaceContentBackend
import quarivia.core.rpc.client.ApiState
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.keystore.CachedSpaceKeyStore
import quarivia.core.space.keystore.MemorySpaceKeyStore
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.idp.session.JvmCredentialStore
import quarivia.idp.session.SessionStore
import quarivia.idp.session.UserMgmtFrontend
import quarivia.space.frontend.metadata.cache.H2MetadataCache
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.storage.keymanagement.keystorage.FilesystemSpaceKeyStore
import quarivia.sync.SyncEngineManager
import quarivia.sync.syncconnection.SyncConnectionManager

abstract class AppContext(val appDataFolder: AppDataFolder) : AutoCloseable {

    val applicationProperties = ApplicationProperties(appDataFolder)
    val db = Database(appDataFolder.dbDir)

    private val aesEncryptor: AesEncryptor = createAesEncryptor()

    val keyWrapping = JvmKeyWrapping()
    val credentialStore = JvmCredentialStore(aesEncryptor, keyWrapping, applicationProperties, appDataFolder.keyDir.resolve("seed"))

    /**
     * Filesystem store as layer 1 and memory store as layer 2; CloudAppContext reuses this whole
     * cache as the local layer under its cloud store.
     */
    val localKeyStorage = CachedSpaceKeyStore(
        layer1SpaceKeyStore = FilesystemSpaceKeyStore(appDataFolder.keyDir),
        layer2SpaceKeyStore = MemorySpaceKeyStore()
    )

    /**
     * With no replay or buffer, emit suspends until current subscribers take the state, and states
     * emitted while nobody collects are dropped.
     */
    val apiStateEventBus = MutableSharedFlow<ApiState>()

    abstract val userManagement: UserMgmtFrontend<PublicKey, PrivateKey>

    abstract val sessionStore: SessionStore

    abstract val keyStorage: SpaceKeyStore

    abstract val persistingSpaceBackend: SpaceBackend

    /**
     * Lazy because persistingSpaceBackend and keyStorage are overridden in subclasses and would
     * still be uninitialized if read while this base class is being constructed.
     */
    private val spaceBackend: SpaceBackend by lazy {
        EncryptingSpaceBackend(
            aesEncryptor = aesEncryptor,
            delegate = persistingSpaceBackend,
            keyStorage = keyStorage
        )
    }

    abstract val persistingSpaceContentBackend: SpaceContentBackend

    val spaceContentBackend: SpaceContentBackend by lazy {
        EncryptingSpaceContentBackend(
            aesEncryptor = aesEncryptor,
            delegate = persistingSpaceContentBackend,
            spaceKeyStore = keyStorage
        )
    }

    val metadataStore = H2MetadataCache(
        db = db
    )

    val spaceFrontendService: SpaceFrontendService by lazy {
        SpaceFrontendService(metadataStore, spaceBackend, spaceContentBackend)
    }

    val syncConnectionManager: SyncConnectionManager by lazy {
        SyncConnectionManager(
            db = db,
            spaceFrontendService = spaceFrontendService
        )
    }
    val syncEngineManager: SyncEngineManager by lazy {
        SyncEngineManager(
            db = db,
            spaceFrontendService = spaceFrontendService
        )
    }

    override fun close() {
        db.close()
    }
}
