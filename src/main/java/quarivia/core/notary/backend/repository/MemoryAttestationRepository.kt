/*
 * Keeps attestations and their links to spaces in memory to answer the repository calls. Ids come
 * from a counter, attestations sit in a map keyed by id, and space links sit in a list. Each link
 * reads its attestation back from the map whenever asked, so a change stored by updateAttestation
 * shows up in later space queries. insertAttestation must run before anything reads a link's
 * attestation.
 */
package quarivia.core.notary.backend.repository

import com.quarivia.objectstore.concurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import quarivia.core.notary.backend.repository.AttestationStatus.CONFIRMED

public class MemoryAttestationRepository : AttestationRepository {

    /**
     * Starts at zero, so the first id handed out is 0, then 1, and so on.
     */
    private val attestationIdSequence = AtomicInteger(0)
    private val attestations = concurrentHashMap<Int, Attestation>()
    /**
     * Filtering iterates over a snapshot, so concurrent inserts don't disturb a running query.
     */
    private val spaceAttestations = CopyOnWriteArrayList<SpaceAttestation>()

    override suspend fun loadNextAttestationId(): Int = attestationIdSequence.getAndIncrement()

    override suspend fun loadAttestationOrNull(attestationId: Int): Attestation? =
        attestations.values.firstOrNull { it.id == attestationId }

    /**
     * Returns null when the space has no confirmed link; among confirmed links the newest
     * createdAt wins.
     */
    override suspend fun findLatestConfirmedSpaceAttestation(spaceId: Int): SpaceAttestation? = findSpaceAttestations(spaceId)
        .filter { it.attestation.status == CONFIRMED }
        .maxByOrNull { it.attestation.createdAt }

    override suspend fun findSpaceAttestations(spaceId: Int): List<SpaceAttestation> =
        spaceAttestations.filter { it.spaceId == spaceId }

    override suspend fun findSpaceAttestationsByAttestationId(attestationId: Int): List<SpaceAttestation> =
        spaceAttestations.filter { it.attestationId == attestationId }

    override suspend fun findConfirmedSpaceAttestationForCommit(
        spaceId: Int,
        commitId: Int
    ): SpaceAttestation? = findSpaceAttestations(spaceId)
        .filter { it.attestation.status == CONFIRMED && it.commitId == commitId }
        .maxByOrNull { it.attestation.createdAt }

    override suspend fun insertAttestation(attestation: Attestation) {
        attestations[attestation.id] = attestation
    }

    override suspend fun insertSpaceAttestation(
        spaceId: Int,
        attestationId: Int,
        commitId: Int,
        commitHash: String
    ) {
        // The provider ignores its argument and looks up the captured id. Nothing checks here that
        // the attestation exists, so a missing one fails with NullPointerException only when its
        // attestation is read. Duplicate links are kept.
        spaceAttestations.add(
            SpaceAttestation(
                attestationId = attestationId,
                attestationProvider = { attestations[attestationId]!! },
                spaceId = spaceId,
                commitId = commitId,
                commitHash = commitHash
            )
        )
    }

    override suspend fun updateAttestation(
        attestationId: Int,
        status: AttestationStatus,
        timestamp: Long,
        tsCost: Int
    ): Attestation {
        // An unknown id throws NullPointerException. Otherwise a copy with the new timestamp,
        // tsCost and status replaces the stored value.
        return attestations[attestationId]!!
            .copy(
                timestamp = timestamp,
                tsCost = tsCost,
                status = status
            )
            .also {
                attestations[attestationId] = it
            }
    }

    override suspend fun loadAttestation(attestationId: Int): Attestation =
        super.loadAttestation(attestationId)
}
