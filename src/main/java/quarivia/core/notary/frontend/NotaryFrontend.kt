/*
 * Builds a timestamped inclusion proof for a hash within one commit of a space. It asks the
 * backend for that commit's attestation and fails while the attestation has no timestamp. It then
 * rebuilds the Merkle tree from the attested leaves and takes the sibling path for the hash. It
 * returns that path only when the path reproduces the attested root.
 */
package quarivia.core.notary.frontend

import quarivia.core.logging.PicologLogger
import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.NotaryBackend
import quarivia.core.notary.merkletree.MerkleTree

class NotaryFrontend(private val notaryBackend: NotaryBackend) {

    private val log = PicologLogger.create(javaClass.name)

    suspend fun createProof(hash: String, spaceId: Int, commitId: Int): Proof {
        log.info("Creating proof for hash $hash from commitId $commitId (space: $spaceId)")
        val request = GetAttestationRequest(spaceId = spaceId, commitId = commitId)
        val attestationResponse = notaryBackend.getAttestation(request)

        val tsResponse = attestationResponse.timestamp ?: throw Exception("Unable to create proof. Attestation is not confirmed yet.")
        val merkleTree = MerkleTree.createFrom(attestationResponse.treeContent)
        // Throws NotFoundException when the hash is not among the attested leaves.
        val leafProof = merkleTree.proofForLeaf(hash)
        val computedProof = MerkleTree.computeExpectedRoot(hash, leafProof)
        // The tree content and the attested root must agree, or the proof cannot be trusted.
        if (computedProof != attestationResponse.treeRoot) {
            throw Exception("Failed to verify proof")
        }

        // Appending treeRootProof lets a fold continue past the tree root.
        return Proof(
            leafProof = leafProof + attestationResponse.treeRootProof,
            timestamp = tsResponse,
            tsNetwork = attestationResponse.tsNetwork,
            tsTransactionId = attestationResponse.tsTransactionId,
        )
    }

}
