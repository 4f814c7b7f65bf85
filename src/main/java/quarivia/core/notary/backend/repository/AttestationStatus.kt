/*
 * Two possible attestation states, held in Attestation.status and passed to updateAttestation.
 */
package quarivia.core.notary.backend.repository

enum class AttestationStatus {
    PENDING,
    CONFIRMED
}
