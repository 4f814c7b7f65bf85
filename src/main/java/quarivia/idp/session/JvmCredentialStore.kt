/*
 * Keeps login credentials in the application properties as Base64 text of an AES-encrypted JSON
 * form, using a 32-byte seed key kept in a separate file. Storing and loading both fetch the seed
 * through getSeed first, and the seed file is created on the first such call. Clearing removes
 * only the login property, so the seed file stays and later stores reuse it.
 */
package quarivia.idp.session

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import quarivia.context.config.ApplicationProperties
import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.util.Base64
import quarivia.storage.keymanagement.KeyWrapping

class JvmCredentialStore(
    private val aesEncryptor: AesEncryptor,
    private val keyWrapping: KeyWrapping<PublicKey, PrivateKey>,
    private val applicationProperties: ApplicationProperties,
    private val seedFile: Path) :
    CredentialsStore<PublicKey, PrivateKey> {
    override fun clearLoginCredentials() = applicationProperties.removeLocalProperty("login")

    override suspend fun getLoginCredentialsOrNull(): LoginCredentials<PublicKey, PrivateKey>? {
        // With no stored login this returns early, before getSeed, so no seed file is created just
        // by reading.
        val login = applicationProperties.login ?: return null
        val seedKey = Base64.decodeFromBase64(getSeed())
        val encryptedLogin = Base64.decodeFromBase64(login)
        val json = aesEncryptor.decrypt(encryptedLogin, seedKey).decodeToString()
        // A JSON or unwrapping failure that raises IllegalArgumentException yields null through
        // fromJson rather than an exception.
        return LoginCredentials.fromJson(json, keyWrapping)
    }

    override suspend fun storeLoginCredentials(loginCredentials: LoginCredentials<PublicKey, PrivateKey>) {
        val json = loginCredentials.toJson(keyWrapping)
        val seedKey = Base64.decodeFromBase64(getSeed())
        applicationProperties.setLogin(Base64.encodeToBase64(aesEncryptor.encrypt(json.encodeToByteArray(), seedKey)))
    }

    // Returns the AES seed key from its own file, apart from the encrypted login and readable by the user alone;
    // a seed that earlier versions kept in the properties moves there, else a new one is generated on first use
    private fun getSeed(): String {
        // Once the file exists, its contents win over any seed still in the properties and are
        // returned unchanged.
        if (Files.exists(seedFile)) return Files.readString(seedFile)
        var seed = applicationProperties.seed
        if (seed == null) {
            seed = Base64.encodeToBase64(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        // On file systems without POSIX attributes, the file is created with the platform's
        // default permissions.
        val ownerOnly = if ("posix" in seedFile.fileSystem.supportedFileAttributeViews())
            arrayOf(PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) else emptyArray()
        Files.writeString(Files.createFile(seedFile, *ownerOnly), seed)
        // The property is removed only after the file is written, so a failed write leaves the old
        // seed where it was.
        if (applicationProperties.seed != null) applicationProperties.removeLocalProperty("seed")
        return seed
    }
}
