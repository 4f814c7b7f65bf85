/*
 * Immutable value combining space limits with totals; totalFiles defaults to null.
 */
package quarivia.core.user

import quarivia.core.space.model.SpaceLimits

data class UsageLimits(
    val space: SpaceLimits,
    val totalStorageSize: Long,
    val totalFiles: Int? = null,
    val supportCreateUnversionedSpace: Boolean
)
