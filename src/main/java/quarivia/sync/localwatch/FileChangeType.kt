package quarivia.sync.localwatch

/**
 * The type of local change
 */
enum class FileChangeType {

    /**
     * A file was created/modified
     */
    PUT,

    /**
     * A file was deleted
     */
    DELETE

}
