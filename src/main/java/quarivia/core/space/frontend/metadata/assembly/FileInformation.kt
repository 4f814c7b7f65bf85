package quarivia.core.space.frontend.metadata.assembly

import quarivia.core.space.model.FileMetadata

/**
 * Represents the information of a file
 * that will uniquely identify the file and its content
 *
 * @property contentHash Hash of the content the file contains
 * @property attributes Attributes of the file
 */
data class FileInformation(
    val contentHash: String,
    val attributes: FileAttributes
) {

    companion object {

        /**
         * Maps the metadata date to lastModifiedTime. The executable and writable flags carry over
         * unchanged, so null stays null.
         */
        fun fromFileMetadata(fileMetadata: FileMetadata) = FileInformation(
            contentHash = fileMetadata.contentHash,
            attributes = FileAttributes(
                lastModifiedTime = fileMetadata.date,
                size = fileMetadata.size,
                executable = fileMetadata.executable,
                writable = fileMetadata.writable,
            )
        )

    }

}
