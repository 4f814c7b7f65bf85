package quarivia.core.notary.backend.repository

/**
 * Equality compares attestationProvider, so separately built instances with equal fields are
 * unequal.
 */
public data class SpaceAttestation(
    val attestationId: Int,
    val attestationProvider: (Int) -> Attestation,
    val spaceId: Int,
    val commitId: Int,
    val commitHash: String?,
 ) {
    // Resolved on every access, so later updates to the attestation are seen.
    val attestation: Attestation
        get() = attestationProvider(attestationId)
}
