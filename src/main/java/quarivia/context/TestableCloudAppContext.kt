/*
 * Provides an app context for tests that refuses to build unless the configured backend counts as
 * dev, and that exposes its RPC client wrapped in a SpyRpcClient. Instances come only from create,
 * which wraps the given directory in an AppDataFolder.
 */
package quarivia.context

import java.nio.file.Path
import quarivia.core.jvm.rpc.client.SpyRpcClient
import quarivia.core.rpc.client.HttpRpcClient

class TestableCloudAppContext private constructor(appDataFolder: AppDataFolder) : CloudAppContext(appDataFolder) {

    init {
        if (!applicationProperties.isDev) {
            throw IllegalStateException("testing against prod is not allowed")
        }
    }

    /**
     * Built on first access; the cast throws ClassCastException if createRpcClient returns
     * anything other than an HttpRpcClient.
     */
    override val rpcClient: SpyRpcClient by lazy { SpyRpcClient(createRpcClient() as HttpRpcClient) }

    companion object {
        fun create(appDir: Path): TestableCloudAppContext {
            val appDataFolder = AppDataFolder(appDir)
            return TestableCloudAppContext(appDataFolder)
        }
    }
}
