/*
 * Keeps space keys in a concurrent in-memory map, keyed by the space id and the key id joined with
 * a slash.
 */
package quarivia.core.space.keystore

import com.quarivia.objectstore.concurrentHashMap

class MemorySpaceKeyStore : SpaceKeyStore {

    private val map = concurrentHashMap<String, SpaceKey>()

    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? {
        return map[key(spaceId, spaceKeyId)]
    }

    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        // The entry is keyed by the key's own id, so storing a key with the same id in the same
        // space replaces the earlier one.
        map[key(spaceId, spaceKey.id)] = spaceKey
    }

    private fun key(spaceId: Int, spaceKeyId: Int): String {
        return "$spaceId/$spaceKeyId"
    }
}
