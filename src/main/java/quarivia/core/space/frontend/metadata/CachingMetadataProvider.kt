/*
 * Wraps another provider with in-memory maps of directories and files keyed by hash; lookups try
 * the map first and, on a miss, ask the delegate and keep any non-null result, while storeMetadata
 * fills both maps ahead of time.
 */
package quarivia.core.space.frontend.metadata

import com.quarivia.objectstore.concurrentHashMap

import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

class CachingMetadataProvider(private val delegate: MetadataProvider) : MetadataProvider {
	private val cachedDirs: MutableMap<String, DirectoryMetadata> = concurrentHashMap()
	private val cachedFiles: MutableMap<String, FileMetadata> = concurrentHashMap()
	override val spaceId = delegate.spaceId

	/**
	 * Entries replace whatever is already cached under the same hash, and a later duplicate in a
	 * list wins over an earlier one.
	 */
	fun storeMetadata(dirs: List<DirectoryMetadata>, files: List<FileMetadata>) {
		for (metadata in files)
			cachedFiles[metadata.hash] = metadata
		for (dir in dirs)
			cachedDirs[dir.hash] = dir
	}

	override suspend fun getDirectoryOrNull(hash: String): DirectoryMetadata? {
		cachedDirs[hash]?.let { return it }
		// A null result is not cached, so a hash that stays missing reaches the delegate on every
		// call.
		val dir = delegate.getDirectoryOrNull(hash) ?: return null
		cachedDirs[hash] = dir
		return dir
	}

	override suspend fun getFileOrNull(hash: String): FileMetadata? {
		cachedFiles[hash]?.let { return it }
		val metadata = delegate.getFileOrNull(hash) ?: return null
		cachedFiles[hash] = metadata
		return metadata
	}
}
