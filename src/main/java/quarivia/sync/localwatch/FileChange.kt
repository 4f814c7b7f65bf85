package quarivia.sync.localwatch

/**
 * A single local change
 */
data class FileChange(
        val path: String,
        val type: FileChangeType
) {

    /**
     * Was the file removed?
     */
    val deleted = type == FileChangeType.DELETE

}
