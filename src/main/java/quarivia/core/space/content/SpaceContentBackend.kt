package quarivia.core.space.content

import kotlinx.coroutines.flow.Flow
import quarivia.core.space.model.FileMetadata
import quarivia.core.util.error.NotFoundException

/**
 * A content backend is used to store the contents of files in a space.
 */
interface SpaceContentBackend {

    /**
     * Retrieves the content of a file contained within a space.
     * If the content is not found, it can return `null` rather than throwing an exception.
     *
     * @param spaceId The ID of the space containing the file.
     * @param file The metadata of the file.
     * @param chunkSize The size of each chunk that the backend should receive.
     */
    suspend fun downloadContentOrNull(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int = defaultChunkSize
    ): Flow<ByteArray>?

    /**
     * Retrieves the content of a file contained within a space.
     *
     * @param spaceId The ID of the space containing the file.
     * @param file The metadata of the file.
     * @param chunkSize The size of each chunk that the backend should receive.
     */
    suspend fun downloadContent(
        spaceId: Int,
        file: FileMetadata,
        chunkSize: Int = defaultChunkSize
    ): Flow<ByteArray> =
        this.downloadContentOrNull(spaceId, file, chunkSize)
            ?: throw NotFoundException("Content of file ${file.hash} not found in space $spaceId")

    /**
     * Upload the content to the backend.
     *
     * @param spaceId The ID of the space containing the serialized element.
     * @param keyId The ID of the key, if required.
     * @param contentHash The hash of the content.
     * @param content The content to upload
     * @param progressCallback A callback to report the upload progress to.
     */
    suspend fun uploadContent(
        spaceId: Int,
        keyId: Int?,
        contentHash: String,
        content: Flow<ByteArray>,
        progressCallback: (Double) -> Unit
    )

    /**
     * Returns `true` if the content with the given [contentHash] uploaded in space with ID [spaceId]
     * is stored in the backend.
     */
    suspend fun isContentUploaded(spaceId: Int, keyId: Int?, contentHash: String): Boolean

    /**
     * The default size of each chunk, 10 MB.
     */
    val defaultChunkSize: Int
        get() = 10 * 1024 * 1024 // 10 MB

}
