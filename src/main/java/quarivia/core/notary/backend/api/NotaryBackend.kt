/*
 * Declares one suspending backend call that turns an attestation request into its response.
 */
package quarivia.core.notary.backend.api

interface NotaryBackend {


  suspend fun getAttestation(request: GetAttestationRequest): GetAttestationResponse

}
