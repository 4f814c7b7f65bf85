/*
 * Holds the serializable state of one space: its owner, encryption and versioning flags, root
 * hash, commit ids and content totals.
 */
package quarivia.core.space.backend.api

import kotlinx.serialization.Serializable
import quarivia.core.util.Entity

/**
 * Information about the space.
 */
@Serializable
data class Space(
        override val id: Int,

        /**
         * ID of the user to which this space belongs.
         */
        val userId: Int,
        val encrypted: Boolean,
        val versioned: Boolean,
        val rootDirectoryHash: String,
        val commitId: Int,
        val latestAttestedCommitId: Int? = null,
        val name: String? = null,
        val filesTotal: Int = 0,
        val directoriesTotal: Int = 0,
        val contentSizeTotal: Long = 0) : Entity {

    /**
     * Prints only the id, so a space with id 7 shows as 7 in logs and string templates.
     */
    override fun toString(): String {
        return id.toString()
    }
}
