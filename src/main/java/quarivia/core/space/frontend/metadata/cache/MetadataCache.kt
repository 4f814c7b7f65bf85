package quarivia.core.space.frontend.metadata.cache

import quarivia.core.space.MissingMetadataException
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

interface MetadataCache {
    /**
     * Clear all cached data.
     */
    suspend fun clear()

    /**
     * Delete all cached data related to a Space, including:
     *
     * - its metadata
     * - its last fetched configuration
     *
     * @param spaceId
     */
    suspend fun deleteAllOfSpace(spaceId: Int)

    /**
     * Returns null when the space or the hash is unknown. getDirectory turns that null into
     * MissingMetadataException.
     */
    suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata?

    suspend fun getDirectory(spaceId: Int, hash: String): DirectoryMetadata =
        getDirectoryOrNull(spaceId, hash)
            ?: throw MissingMetadataException("Directory $hash missing in cache (space $spaceId)")

    suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata?

    suspend fun getFile(spaceId: Int, hash: String): FileMetadata =
        getFileOrNull(spaceId, hash)
            ?: throw MissingMetadataException("File $hash missing in cache (space $spaceId)")

    suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space?

    suspend fun getLastFetchedSpace(spaceId: Int): Space {
        // This throws a plain Exception, not MissingMetadataException, so handlers for the latter
        // will not catch it.
        return getLastFetchedSpaceOrNull(spaceId) ?: throw Exception("Space $spaceId missing in cache")
    }

    /**
     * The key is space.id, and a later call for the same id overwrites the earlier Space.
     */
    suspend fun setLastFetchedSpace(space: Space)

    /**
     * This clears only the Space. Stored directory and file metadata for the id stay cached.
     */
    suspend fun removeLastFetchedSpace(spaceId: Int)

    /**
     * Store metadata of a Space in the cache.
     *
     * @param spaceId
     * @param dirs metadata of directories
     * @param files metadata of files
     */
    suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>)

    /**
     * Generate a short-lived [MetadataProvider] backed by the cache (no holding of heavy data).
     *
     * @param spaceId
     * @return [MetadataProvider]
     */
    fun createSpaceMetadataProvider(spaceId: Int, rootDir: DirectoryMetadata): MetadataProvider {
        // The provider holds only the spaceId and this cache. Each lookup reads the cache afresh,
        // so it sees later stores and deletes.
        return object : MetadataProvider {
            override val spaceId: Int = spaceId
            override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
                return this@MetadataCache.getDirectoryOrNull(spaceId, hash)
            }

            override suspend fun getFileOrNull(hash: String): FileMetadata? {
                return this@MetadataCache.getFileOrNull(spaceId, hash)
            }
        }
    }
}
