package quarivia.storage.differ

/**
 * A change of a file between two versions of a space directory
 *
 * @param deleted true if the file was deleted, false if it was added or changed
 */
data class StorageFileChange(val path: String, val deleted: Boolean)
