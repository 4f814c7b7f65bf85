/*
 * Holds a maximum file size and a read-attestation flag; default always returns one shared
 * instance built from gigabytes(5) and true.
 */
package quarivia.core.space.model

import quarivia.core.util.gigabytes

class SpaceLimits(
    val maxFileSize: Long,
    val supportReadAttestation: Boolean
) {
    companion object {
        private val defaultLimits = SpaceLimits(gigabytes(5), true)
        val default: SpaceLimits get() = defaultLimits
    }
}
