/*
 * Wraps a SpaceBackend so that metadata is encrypted before it goes to the delegate and decrypted
 * after it is loaded; members not overridden here are forwarded unchanged through Kotlin interface
 * delegation. Keys come from SpaceKeyStore, looked up by space id and each item's keyId, and items
 * without a keyId pass through as they are. Creating an encrypted space makes a new key, encrypts
 * the root and stores the key once the delegate has returned the space id.
 */
package quarivia.core.encryption.backend

import quarivia.core.encryption.aes.AesEncryptor
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.metadata.verifier.InvalidMetadataException
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.keystore.SpaceKeyStore
import quarivia.core.util.millisNowUtc

class EncryptingSpaceBackend(
  private val aesEncryptor: AesEncryptor,
  private val delegate: SpaceBackend,
  private val keyStorage: SpaceKeyStore
) : SpaceBackend by delegate {
  private val metadataEncryptor = MetadataEncryptor(aesEncryptor)

  override suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse {
    // The !! throws a NullPointerException when the root carries no spaceConfig, so every create
    // request must set one.
    val encrypted = request.root.spaceConfig!!.encrypted
    return if (encrypted) {
      val key = createSpaceKey()
      val encryptedRoot = metadataEncryptor.encryptDirectoryMetadata(request.root, key)
      val encryptedRequest = request.copy(encryptedRoot, key)

      val response = delegate.createSpace(encryptedRequest)
      // The key is stored only after the delegate succeeds, because the space id exists only in
      // its response; if the delegate throws, nothing is stored.
      keyStorage.storeKey(response.space.id, key)
      response
    } else {
      delegate.createSpace(request)
    }
  }

  override suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse =
    decryptLoadMetadataResponse(delegate.loadMetadataByCommit(request))

  override suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse {
    // The first directory is treated as the root; first() throws NoSuchElementException on an
    // empty list.
    val root = request.directories.first()

    // The root directory must be unnamed
    if (root.name.isNotEmpty()) {
      throw InvalidMetadataException("NAME_WRONG", root)
    }

    val encryptedRequest = request.copy(
      directories = request.directories.map {
        if (it.keyId != null) {
          // Keys are loaded once per item, so items sharing a keyId repeat the lookup.
          val key = keyStorage.loadKey(request.spaceId, it.keyId)
          metadataEncryptor.encryptDirectoryMetadata(it, key)
        } else {
          it
        }
      },
      files = request.files.map {
        if (it.keyId != null) {
          val key = keyStorage.loadKey(request.spaceId, it.keyId)
          metadataEncryptor.encryptFileMetadata(it, key)
        } else {
          it
        }
      }
    )

    return delegate.putMetadata(encryptedRequest)
  }

  private suspend fun decryptLoadMetadataResponse(response: LoadMetadataResponse): LoadMetadataResponse =
    response.copy(
      directories = response.directories.map {
        if (it.keyId != null) {
          val key = keyStorage.loadKey(response.space.id, it.keyId)
          metadataEncryptor.decryptDirectoryMetadata(it, key)
        } else {
          it
        }
      },

      files = response.files.map {
        if (it.keyId != null) {
          val key = keyStorage.loadKey(response.space.id, it.keyId)
          metadataEncryptor.decryptFileMetadata(it, key)
        } else {
          it
        }
      }
    )

  /**
   * The key is built from the current UTC time in milliseconds and a freshly generated AES key.
   */
  private suspend fun createSpaceKey(): SpaceKey = SpaceKey(
    millisNowUtc(),
    0,
    aesEncryptor.generateKey()
  )
}
