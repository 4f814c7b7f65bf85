package quarivia.core.space.keystore

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CachedSpaceKeyStore(
        private val layer1SpaceKeyStore: SpaceKeyStore,
        private val layer2SpaceKeyStore: SpaceKeyStore
) : SpaceKeyStore {

    // one load at a time, so that concurrent first loads of a key store it in layer 2 only once
    private val loadMutex = Mutex()

    /**
     * Layer 2 first; layer 1 only on a miss, and its hit is copied into layer 2. A null from layer
     * 1 is not cached.
     */
    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? = loadMutex.withLock {
        val layer2Result = layer2SpaceKeyStore.loadKeyOrNull(spaceId, spaceKeyId)
        if (layer2Result != null) {
            return layer2Result
        }

        val result = layer1SpaceKeyStore.loadKeyOrNull(spaceId, spaceKeyId) ?: return null

        layer2SpaceKeyStore.storeKey(spaceId, result)

        return result
    }

    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        // Layer 1 first: if it throws, layer 2 is not written.
        layer1SpaceKeyStore.storeKey(spaceId, spaceKey)
        layer2SpaceKeyStore.storeKey(spaceId, spaceKey)
    }
}
