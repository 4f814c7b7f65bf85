/*
 * Keeps space keys as JSON files on local disk, under keysDir/<spaceId>/<spaceKeyId>. The keys are
 * stored unwrapped.
 */
package quarivia.storage.keymanagement.keystorage

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.keystore.SpaceKeyStore

class FilesystemSpaceKeyStore(
    private val keysDir: Path
) : SpaceKeyStore {
    private val log = LoggerFactory.getLogger(this::class.java)

    override suspend fun loadKeyOrNull(spaceId: Int, spaceKeyId: Int): SpaceKey? {
        log.debug("Loading key $spaceKeyId (space $spaceId)")
        // For example, space 3 with key 7 resolves to keysDir/3/7.
        val keyPath = keysDir.resolve(spaceId.toString()).resolve(spaceKeyId.toString())
        if (!Files.exists(keyPath)) return null

        // Throws if the file holds text that is not a valid SpaceKey.
        return Json.decodeFromString(SpaceKey.serializer(), Files.readString(keyPath))
    }

    override suspend fun storeKey(spaceId: Int, spaceKey: SpaceKey) {
        log.debug("Storing key ${spaceKey.id} (space $spaceId)")
        val dir = keysDir.resolve(spaceId.toString())
        // Creates the space's folder if it does not exist yet, so the first key stored for a space
        // works.
        Files.createDirectories(dir)
        val keyPath = dir.resolve(spaceKey.id.toString())

        // With CREATE_NEW, storing the same key id twice in one space throws
        // FileAlreadyExistsException and keeps the old file.
        Files.write(
            keyPath,
            Json.encodeToString(SpaceKey.serializer(), spaceKey).toByteArray(Charsets.UTF_8),
            StandardOpenOption.CREATE_NEW
        )
    }
}
