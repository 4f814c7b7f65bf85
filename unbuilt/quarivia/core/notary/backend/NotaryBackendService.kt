/*
 * Attests versioned spaces by compacting each into a new commit, building a Merkle tree over the
 * new directory and file hashes, storing the serialized tree in the object store and submitting
 * its root for timestamping. The attestation is recorded as pending, together with one space
 * attestation per compacted space. checkAttestation later polls the timestamping transaction. Once
 * that transaction is finalized, it confirms the attestation and advances each space's latest
 * attested commit id. getAttestation answers from a stored attestation by reading the tree leaves
 * back from the object store, so it depends on the tree key that createAttestation wrote.
 */
package quarivia.core.notary.backend

import com.quarivia.objectstore.ObjectStore
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import quarivia.core.logging.PicologLogger
import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.GetAttestationResponse
import quarivia.core.notary.backend.api.NotaryBackend
import quarivia.core.notary.backend.compaction.SpaceCompactionService
import quarivia.core.notary.backend.repository.Attestation
import quarivia.core.notary.backend.repository.AttestationRepository
import quarivia.core.notary.backend.repository.AttestationStatus
import quarivia.core.notary.backend.repository.SpaceAttestation
import quarivia.core.notary.merkletree.MerkleTree
import quarivia.core.objectstore.ObjectLocator
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.space.backend.metadata.MetadataTraversal
import quarivia.core.space.backend.metadata.repository.MetadataRepository
import quarivia.core.space.backend.metadata.repository.SpaceRepository
import quarivia.core.space.frontend.metadata.assembly.Commit
import quarivia.core.space.persistence.content.ContentManager
import quarivia.core.timestamping.api.TimestampingService
import quarivia.core.timestamping.api.TransactionStatus
import quarivia.core.timestamping.api.model.TimestampingGetTransactionResponse
import quarivia.core.timestamping.api.model.TimestampingStoreDataRequest
import quarivia.core.util.millisNowUtc
import quarivia.core.util.nowUtc
import quarivia.core.util.retryOn
import quarivia.core.util.error.NotFoundException
import kotlin.math.roundToInt

class NotaryBackendService(
    contentManager: ContentManager,
    private val spaceRepository: SpaceRepository,
    private val blobStore: ObjectStore,
    private val timestampingService: TimestampingService,
    private val attestationRepository: AttestationRepository,
    metadataRepository: MetadataRepository
) : NotaryBackend {
    private val log = PicologLogger.create("quarivia.core.notary.backend.NotaryBackendService")
    /**
     * Used on confirmation to look up each attested commit and check that its root directory still
     * matches.
     */
    private val metadataTraversal = MetadataTraversal(metadataRepository, spaceRepository)
    private val spaceCompactionService = SpaceCompactionService(contentManager, metadataRepository, spaceRepository)

    /**
     * Returns the new pending Attestation, or null when no versioned space yielded new hashes; in
     * that case nothing is stored or timestamped.
     */
    suspend fun createAttestation() = coroutineScope {
        log.info("Performing attestation")
        val startTime = nowUtc()

        val compactedSpaces = spaceRepository.findAll().filter { it.versioned }
            .mapNotNull { space ->
                val commit = try {
                    // Concurrent modification is retried through retryOn. Any exception that still
                    // escapes is logged and the space is dropped, so one failing space does not
                    // stop the others. A null commit also drops the space.
                    retryOn(ConcurrentSpaceModificationException::class) {
                        spaceCompactionService.newCommit(space)
                    }
                } catch (e: Exception) {
                    log.error("Failed to compact space $space. Ignoring space.", e)
                    null
                }
                if (commit != null)
                    SpaceCompactionResult(space.id, commit)
                else null
            }

        // All spaces share one tree: for example, two spaces contributing 3 and 2 hashes give 5
        // leaves.
        val newHashes = compactedSpaces.flatMap { it.newHashes }
        log.debug("Found ${newHashes.size} new hashes")

        // Declared without an initializer and assigned only in the non-empty branch, which is the
        // only branch that reads it.
        val merkleTree: MerkleTree
        val attestation = if (newHashes.isNotEmpty()) {
            merkleTree = MerkleTree.createFrom(newHashes)

            val attestationId = attestationRepository.loadNextAttestationId()

            log.debug("Persisting tree for attestation $attestationId")
            // The tree is stored under a key derived from the attestation id before timestamping.
            // getAttestation later rebuilds the same key from that id to read the leaves back.
            blobStore.putObject(ObjectLocator().getAttestationKey(attestationId), merkleTree.serialize())

            log.info("Requesting timestamping of attestation hash ${merkleTree.root}")
            val storeDataResponse = timestampingService.storeData(TimestampingStoreDataRequest(merkleTree.root))
            log.debug("Received timestamping transaction ID ${storeDataResponse.transactionId}")

            // The two null fields stay empty while the status is PENDING; confirmAttestation later
            // supplies a timestamp and cost.
            val attestation = Attestation(
                attestationId,
                millisNowUtc(),
                null,
                null,
                storeDataResponse.network.name,
                storeDataResponse.transactionId,
                AttestationStatus.PENDING,
                merkleTree.root
            )

            attestationRepository.insertAttestation(attestation)

            log.debug("Creating space attestations")
            // Each row keeps the commit id and its root directory hash.
            // updateLatestAttestedCommitId compares that hash against the space's current commit
            // to detect orphaned commits.
            compactedSpaces.forEach {
                attestationRepository.insertSpaceAttestation(
                    it.spaceId,
                    attestationId,
                    it.newCommit.commitId,
                    it.newCommit.rootDirectory.hash
                )
            }

            attestation
        } else null


        val duration = nowUtc() - startTime

        log.info("Completed attestation in $duration")

        return@coroutineScope attestation
    }

    /**
     * Returns the stored attestation unchanged unless the timestamping transaction reports
     * FINALIZED; only then is it confirmed.
     */
    suspend fun checkAttestation(attestationId: Int): Attestation {
        log.info("Checking attestation $attestationId for status update")

        val attestation = attestationRepository.loadAttestation(attestationId)

        val transaction = timestampingService.getTransaction(attestation.tsTransactionId)

        log.info(
            "TIMESTAMPING_TRANSACTION: " + Json.encodeToString(
                TimestampingGetTransactionResponse.serializer(),
                transaction
            )
        )

        if (transaction.status == TransactionStatus.FINALIZED) {
            // A finalized transaction is expected to carry a report; a null report throws here and
            // the attestation is left unchanged.
            val report = transaction.report!!

            // The price is divided by 1e9 and rounded to an Int: a totalPrice of 2_600_000_000
            // becomes 2.6 and rounds to a cost of 3.
            val cost = (report.totalPrice / 1e9).roundToInt()
            val timestamp = report.timestamp

            return this.confirmAttestation(attestationId, timestamp, cost)
        }
        return attestation
    }

    /**
     * Marks the attestation CONFIRMED with its timestamp and cost, then updates every space that
     * was part of it.
     */
    private suspend fun confirmAttestation(attestationId: Int, timestamp: Long, cost: Int): Attestation {
        val attestation = attestationRepository.updateAttestation(
            attestationId,
            AttestationStatus.CONFIRMED,
            timestamp,
            cost
        )

        val spaceAttestations = attestationRepository.findSpaceAttestationsByAttestationId(attestationId)

        spaceAttestations.forEach {
            this.updateLatestAttestedCommitId(it)
        }

        return attestation
    }

    private suspend fun updateLatestAttestedCommitId(sa: SpaceAttestation) {
        val foundCommit = metadataTraversal.findCommitRootDir(sa.spaceId, sa.commitId)

        // The commit counts as orphaned if it is no longer found or if its root directory hash
        // differs from the one recorded at attestation time. The space is then left untouched.
        if (foundCommit == null || foundCommit.rootDir.hash != sa.commitHash) {
            log.debug("Commit ${sa.commitId} referenced by attestation ${sa.attestationId} is orphaned (space: ${sa.spaceId})")
            return
        }

        val (space, _) = foundCommit

        // The latest attested commit id only moves forward. With a stored value of 7, commit 5 is
        // ignored and commit 9 replaces it; a null stored value is always replaced.
        if (space.latestAttestedCommitId == null || sa.commitId > space.latestAttestedCommitId) {
            log.debug("Updating latest attested commitId to ${sa.commitId} (space: ${space.id})")
            spaceRepository.updateLatestAttestedCommitId(
                space.id,
                space.rootDirectoryHash,
                sa.commitId
            )
        } else {
            log.debug("Commit ${sa.commitId} is already marked as attested (space: ${space.id})")
        }
    }

    /**
     * Throws NotFoundException when no space attestation exists for the commit, and a plain
     * Exception when the stored tree blob is missing.
     */
    override suspend fun getAttestation(request: GetAttestationRequest): GetAttestationResponse {
        val spaceAttestation = attestationRepository
            .findConfirmedSpaceAttestationForCommit(request.spaceId, request.commitId)
            ?: throw NotFoundException("No attestation available for commit ${request.commitId}")

        val key = ObjectLocator().getAttestationKey(spaceAttestation.attestation.id)
        val treeContentBinary = blobStore.getObjectAsByteArrayOrNull(key)
            ?: throw Exception("Attestation tree missing $key")

        val treeContent = MerkleTree.parseSerializedLeafs(treeContentBinary)

        // The response carries every leaf of the shared tree plus its root; treeRootProof is
        // always empty here.
        return GetAttestationResponse(
            spaceAttestation.spaceId,
            spaceAttestation.commitId,
            treeContent,
            spaceAttestation.attestation.treeRoot,
            treeRootProof = emptyList(),
            timestamp = spaceAttestation.attestation.timestamp,
            tsTransactionId = spaceAttestation.attestation.tsTransactionId,
            tsNetwork = spaceAttestation.attestation.tsNetwork
        )
    }

    /**
     * Pairs a space with its new commit so the space attestation can record the commit id and root
     * hash.
     */
    private class SpaceCompactionResult(val spaceId: Int, val newCommit: Commit) {
        /**
         * Recomputed on every access: all directory hashes come first, followed by all file
         * hashes.
         */
        val newHashes: List<String>
            get() = newCommit.directories.map { it.hash } + newCommit.files.map { it.hash }
    }
}
