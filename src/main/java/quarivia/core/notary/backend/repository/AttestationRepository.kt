/*
 * Suspending storage contract for attestations and their links to spaces. insertSpaceAttestation
 * ties an attestation ID to a space, a commit and that commit's hash, and the find methods read
 * such links back as SpaceAttestation.
 */
package quarivia.core.notary.backend.repository

import quarivia.core.util.error.NotFoundException

interface AttestationRepository {
    /**
     * Loads the ID that will be assigned to the next attestation.
     *
     * @return the next ID that will be assigned
     */
    suspend fun loadNextAttestationId(): Int?

    suspend fun loadAttestation(attestationId: Int): Attestation =
        loadAttestationOrNull(attestationId) ?: throw NotFoundException("Attestation $attestationId not found")

    /**
     * Returns null when no attestation has this ID; loadAttestation builds on it and throws
     * NotFoundException instead.
     */
    suspend fun loadAttestationOrNull(attestationId: Int): Attestation?

    suspend fun findLatestConfirmedSpaceAttestation(spaceId: Int): SpaceAttestation?

    suspend fun findSpaceAttestations(spaceId: Int): List<SpaceAttestation>

    suspend fun findSpaceAttestationsByAttestationId(attestationId: Int): List<SpaceAttestation>

    suspend fun findConfirmedSpaceAttestationForCommit(spaceId: Int, commitId: Int): SpaceAttestation?

    suspend fun insertAttestation(attestation: Attestation)

    suspend fun insertSpaceAttestation(spaceId: Int, attestationId: Int, commitId: Int, commitHash: String)

    /**
     * Sets status, timestamp and cost in one call and returns the resulting Attestation.
     */
    suspend fun updateAttestation(
        attestationId: Int,
        status: AttestationStatus,
        timestamp: Long,
        tsCost: Int
    ): Attestation
}
