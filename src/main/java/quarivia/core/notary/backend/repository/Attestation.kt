/*
 * Attestation record; timestamp and tsCost are nullable, while updateAttestation always supplies
 * both together with a new status.
 */
package quarivia.core.notary.backend.repository

data class Attestation(
    val id: Int,
    val createdAt: Long,
    val timestamp: Long?,
    val tsCost: Int?,
    val tsNetwork: String,
    val tsTransactionId: String,
    val status: AttestationStatus,
    val treeRoot: String
)
