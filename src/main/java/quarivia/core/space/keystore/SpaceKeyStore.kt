/*
 * Declares storage for space keys, each addressed by a space id and a key id.
 */
package quarivia.core.space.keystore

import quarivia.core.util.error.NotFoundException

interface SpaceKeyStore {
    suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey?

    suspend fun loadKey(spaceId: Int, spaceKeyId: Int): SpaceKey {
        // Turns a null lookup into a NotFoundException that names both ids.
        return loadKeyOrNull(spaceId, spaceKeyId)
            ?: throw NotFoundException("Space key $spaceKeyId not found for space $spaceId")
    }

    suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey)

}
