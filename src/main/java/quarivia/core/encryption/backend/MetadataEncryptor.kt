package quarivia.core.encryption.backend

import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.space.model.SensitivePayload
import quarivia.core.space.model.SpaceConfig
import quarivia.core.util.Base64

/**
 * Encrypts and decrypts the date and name bytes of file and directory metadata, and a directory's
 * config salt, using the given space key's material; each method returns a new object built with
 * copy instead of changing its input.
 */
class MetadataEncryptor(private val encryptor: AesEncryptor) {

    suspend fun encryptDirectoryMetadata(
        directoryMetadata: DirectoryMetadata,
        spaceKey: SpaceKey
    ): DirectoryMetadata {
        // A directory carrying a SpaceConfig gets its timestamp and its salt encrypted
        return if (directoryMetadata.spaceConfig != null) {
            // Encrypt timestamp in payload
            val encryptedDate = encryptor.encrypt(directoryMetadata.payload.date, spaceKey.material)
            // The name is replaced with an empty array, not encrypted, so decryptDirectoryMetadata
            // also returns an empty name for config-carrying directories.
            val encryptedPayload = SensitivePayload(
                encrypted = true,
                date = encryptedDate,
                name = ByteArray(0) // Empty name for Directory
            )

            val config = directoryMetadata.spaceConfig
            // Encoding the salt to UTF-8 bytes before encryption lets decryption restore the same
            // string with decodeToString.
            val saltBytes = config.salt.encodeToByteArray()
            val encryptedSaltBytes = encryptor.encrypt(saltBytes, spaceKey.material)

            // The salt is a String field, so the ciphertext is stored Base64-encoded.
            val encryptedSaltBase64 = with(Base64) { encryptedSaltBytes.encodeToBase64() }

            directoryMetadata.copy(
                payload = encryptedPayload,
                spaceConfig = config.copy(salt = encryptedSaltBase64)
            )
        } else {
            // Without a config, the directory takes the same path as a file: date and name are
            // both encrypted, and all other fields are kept.
            directoryMetadata.copy(payload = encryptPayload(directoryMetadata.payload, spaceKey.material))
        }
    }

    /**
     * The spaceConfig check must pick the same branch as encryptDirectoryMetadata did, because a
     * config-carrying directory stores its salt as Base64 ciphertext rather than plain text.
     */
    suspend fun decryptDirectoryMetadata(
        encryptedDirectoryMetadata: DirectoryMetadata,
        spaceKey: SpaceKey
    ): DirectoryMetadata {
        // This check runs before any decryption, so metadata without a keyId fails with
        // IllegalStateException. The keyId is never compared with the given spaceKey.
        if (encryptedDirectoryMetadata.keyId == null) {
            throw IllegalStateException("keyId missing")
        }

        return if (encryptedDirectoryMetadata.spaceConfig != null) {
            val decryptedDate = encryptor.decrypt(
                encryptedDirectoryMetadata.payload.date,
                spaceKey.material
            )
            val decryptedPayload = SensitivePayload(
                encrypted = false,
                date = decryptedDate,
                name = ByteArray(0)
            )

            val config = encryptedDirectoryMetadata.spaceConfig
            // This undoes the encryption steps in reverse order: Base64 decode, then decrypt, then
            // UTF-8 decode.
            val encryptedSaltBytes = with(Base64) { config.salt.decodeFromBase64() }
            val decryptedSaltBytes = encryptor.decrypt(encryptedSaltBytes, spaceKey.material)
            val decryptedSalt = decryptedSaltBytes.decodeToString()

            encryptedDirectoryMetadata.copy(
                payload = decryptedPayload,
                spaceConfig = config.copy(salt = decryptedSalt)
            )
        } else {
            encryptedDirectoryMetadata.copy(
                payload = decryptPayload(encryptedDirectoryMetadata.payload, spaceKey.material)
            )
        }
    }

    suspend fun encryptFileMetadata(fileMetadata: FileMetadata, spaceKey: SpaceKey): FileMetadata {
        val encrypted = encryptPayload(fileMetadata.payload, spaceKey.material)
        return fileMetadata.copy(payload = encrypted)
    }

    suspend fun decryptFileMetadata(
        encryptedFileMetadata: FileMetadata,
        spaceKey: SpaceKey
    ): FileMetadata {
        val decrypted = decryptPayload(encryptedFileMetadata.payload, spaceKey.material)
        return encryptedFileMetadata.copy(payload = decrypted)
    }

    /**
     * Sets encrypted to true without reading its current value, so a payload that is already
     * encrypted gets encrypted a second time.
     */
    private suspend fun encryptPayload(plain: SensitivePayload, key: ByteArray): SensitivePayload {
        return plain.copy(
            encrypted = true,
            date = encryptor.encrypt(plain.date, key),
            name = encryptor.encrypt(plain.name, key)
        )
    }

    /**
     * Decrypts the date and name bytes whatever the encrypted flag says, then clears the flag.
     */
    private suspend fun decryptPayload(encrypted: SensitivePayload, key: ByteArray): SensitivePayload {
        return encrypted.copy(
            encrypted = false,
            date = encryptor.decrypt(encrypted.date, key),
            name = encryptor.decrypt(encrypted.name, key)
        )
    }
}
