package quarivia.core.space.frontend.metadata.assembly

/**
 * Contains the attributes of a file
 *
 *
 * @property lastModifiedTime Last modified time of the file in milliseconds since epoch
 * @property size Size in bytes the file contains
 * @property executable Unix file attribute executable, adopted to other systems
 * @property writable Unix file attribute writable, adopted to other systems
 */
data class FileAttributes(
    val lastModifiedTime: Long,
    val size: Long,
    val executable: Boolean?,
    val writable: Boolean?,
)
