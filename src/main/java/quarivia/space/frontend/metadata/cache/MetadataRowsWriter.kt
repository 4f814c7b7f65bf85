/*
 * Caches file and directory metadata for one space, one row per entry, keyed by its hash, with its
 * date and its JSON as the blob. All files are written before all directories, each under its own
 * type, and empty lists write nothing.
 */
package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.insertIgnore
import org.jetbrains.exposed.sql.statements.api.ExposedBlob
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata

internal class MetadataRowsWriter(
    private val files: List<FileMetadata>,
    private val cache: H2MetadataCache,
    private val dirs: List<DirectoryMetadata>,
    private val spaceId: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        files.forEach { file ->
            cache.log.trace("Putting file ${file.hash} into cache")

            // An entry whose spaceId, type and hash already exist keeps its stored row, because
            // insertIgnore skips it instead of raising a duplicate-key error.
            MetadataTable.insertIgnore {
                it[MetadataTable.spaceId] = this@MetadataRowsWriter.spaceId
                it[type] = cache.fileMetadataType
                it[key] = file.hash
                it[date] = file.date
                it[value] = ExposedBlob(file.toJson().toByteArray())
            }
        }

        dirs.forEach { dir ->
            cache.log.trace("Putting directory ${dir.hash} into cache")

            MetadataTable.insertIgnore {
                it[MetadataTable.spaceId] = this@MetadataRowsWriter.spaceId
                it[type] = cache.directoryMetadataType
                it[key] = dir.hash
                it[date] = dir.date
                it[value] = ExposedBlob(dir.toJson().toByteArray())
            }
        }
    }
}
