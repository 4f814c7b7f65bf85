/*
 * Copies the metadata of one commit from a source space into a destination space page by page, and
 * starts a concurrent copy of each file's content object. Each page is read from the metadata
 * repository and inserted as a whole into the destination. Its files' objects are copied between
 * blob store locations in coroutines launched in the caller's scope, so those copies can still be
 * running when invoke returns. Running totals and the root directory found in the pages form the
 * returned CopyResult.
 */
package quarivia.core.space.persistence

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import quarivia.core.space.backend.metadata.repository.MetadataBatchInsert
import quarivia.core.space.model.DirectoryMetadata

internal class CopyMetadataAndContentTask(
    private val cloning: SpaceCloning,
    private val srcSpaceId: Int,
    private val toCommitId: Int,
    private val destSpaceId: Int
) : suspend CoroutineScope.() -> SpaceCloning.CopyResult {
    override suspend fun invoke(scope: CoroutineScope): SpaceCloning.CopyResult {
        var continuationToken: String? = null
        var rootDirectory: DirectoryMetadata? = null
        var numFiles = 0
        var numDirectories = 0
        var contentSize = 0L
        // Page through the commit's metadata, copying each batch into the destination space
        do {
            // The first pass sends a null token, and each later pass sends the token returned with
            // the previous page, asking for at most 1000 entries.
            val batch = cloning.metadataRepository.findByCommitId(srcSpaceId, 0, toCommitId, continuationToken, 1000)
            cloning.metadataRepository.batchInsert(
                MetadataBatchInsert(
                    spaceId = destSpaceId,
                    directories = batch.directories,
                    files = batch.files
                )
            )

            // A null token ends the loop, but only after this page's files are launched and
            // counted.
            continuationToken = batch.continuationToken

            // Content objects are copied concurrently in the enclosing scope
            batch.files.forEach { file ->
                scope.launch {
                    cloning.log.debug("Copying content object ${file.contentHash}")
                    val srcObjectLocator = cloning.objectLocator.getContentKey(srcSpaceId, file)
                    val destObjectLocator = cloning.objectLocator.getContentKey(destSpaceId, file)
                    cloning.blobStore.copyObjectFrom(cloning.blobStore, srcObjectLocator, destObjectLocator)
                }
            }

            if (rootDirectory == null) {
                // Only the first match is kept: a directory of commit toCommitId - 1 with a space
                // config, e.g. commit 7 when toCommitId is 8.
                rootDirectory = batch.directories.firstOrNull { it.commitId == toCommitId - 1 && it.spaceConfig != null }
            }
            numFiles += batch.files.size
            numDirectories += batch.directories.size
            // Totals add up every page, so they cover the whole commit rather than the last batch.
            contentSize += batch.files.sumOf { it.size }
        } while (continuationToken != null)

        // With no qualifying root directory this throws after all metadata has already been
        // inserted into the destination.
        return SpaceCloning.CopyResult(
            rootDir = rootDirectory
                ?: throw IllegalStateException("Could not find root directory of commit ${toCommitId - 1}"),
            filesTotal = numFiles,
            directoriesTotal = numDirectories,
            contentSizeTotal = contentSize
        )
    }
}
