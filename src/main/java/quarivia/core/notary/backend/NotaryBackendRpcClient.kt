/*
 * Implements NotaryBackend by sending each attestation request through the shared RpcClient, using
 * the descriptor from NotaryRpc.
 */
package quarivia.core.notary.backend

import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.GetAttestationResponse
import quarivia.core.notary.backend.api.NotaryBackend
import quarivia.core.rpc.client.RpcClient

class NotaryBackendRpcClient(private val rpcClient: RpcClient): NotaryBackend {
    override suspend fun getAttestation(request: GetAttestationRequest): GetAttestationResponse {
        // The descriptor carries both the path and the response class.
        return rpcClient.invokeRpc(NotaryRpc.getAttestationDescriptor, request)
    }
}
