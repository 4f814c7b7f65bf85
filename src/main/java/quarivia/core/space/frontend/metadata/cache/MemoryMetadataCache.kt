/*
 * Keeps Space metadata in memory, keyed by space id and then by hash, with one SpaceCache per
 * space holding directory and file maps plus the last fetched Space. Writers go through
 * getOrCreateSpace, so they create the per-space entry when it is missing. Readers return null
 * when there is no entry for the space.
 */
package quarivia.core.space.frontend.metadata.cache

import com.quarivia.objectstore.concurrentHashMap
import quarivia.core.space.backend.api.Space
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

internal class MemoryMetadataCache : MetadataCache {
    private val spaceCaches = concurrentHashMap<Int, SpaceCache>()

    /**
     * Clear all cached data.
     */
    override suspend fun clear() {
        spaceCaches.clear()
    }

    /**
     * Delete all cached data related to a Space, including:
     *
     * - its metadata
     * - its last fetched configuration
     *
     * @param spaceId
     */
    override suspend fun deleteAllOfSpace(spaceId: Int) {
        // Removing the entry drops its directories, files and last Space together.
        spaceCaches.remove(spaceId)
    }

    override suspend fun getDirectoryOrNull(spaceId: Int, hash: String): DirectoryMetadata? {
        return spaceCaches[spaceId]?.dirs?.get(hash)
    }

    override suspend fun getFileOrNull(spaceId: Int, hash: String): FileMetadata? {
        return spaceCaches[spaceId]?.files?.get(hash)
    }

    override suspend fun setLastFetchedSpace(space: Space) {
        val cache = getOrCreateSpace(space.id)
        cache.space = space
    }

    override suspend fun getLastFetchedSpaceOrNull(spaceId: Int): Space? {
        return spaceCaches[spaceId]?.space
    }

    override suspend fun removeLastFetchedSpace(spaceId: Int) {
        // Only the Space is cleared and cached metadata stays; a space with no entry gets an empty
        // one.
        getOrCreateSpace(spaceId).space = null
    }

    /**
     * Store metadata of a Space in the cache.
     *
     * @param spaceId
     * @param dirs metadata of directories
     * @param files metadata of files
     */
    override suspend fun storeMetadata(spaceId: Int, dirs: List<DirectoryMetadata>, files: List<FileMetadata>) {
        val cache = getOrCreateSpace(spaceId)

        // Entries are merged: a repeated hash overwrites the earlier value, and hashes absent from
        // these lists stay cached.
        files.forEach { file ->
            cache.files[file.hash] = file
        }

        dirs.forEach { dir ->
            cache.dirs[dir.hash] = dir
        }
    }

    private fun getOrCreateSpace(spaceId: Int): SpaceCache {
        return spaceCaches[spaceId] ?: run {
            val cache = SpaceCache()
            // If another caller inserted first, putIfAbsent returns that entry, so both callers
            // share one SpaceCache.
            spaceCaches.putIfAbsent(spaceId, cache) ?: cache
        }
    }

    private class SpaceCache(
        val dirs: MutableMap<String, DirectoryMetadata> = concurrentHashMap(),
        val files: MutableMap<String, FileMetadata> = concurrentHashMap(),
        var space: Space? = null,
    )
}
