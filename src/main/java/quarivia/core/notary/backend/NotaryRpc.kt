/*
 * Holds the RPC descriptor that binds the notary attestation path to its request and response
 * types.
 */
package quarivia.core.notary.backend

import quarivia.core.notary.backend.api.GetAttestationRequest
import quarivia.core.notary.backend.api.GetAttestationResponse
import quarivia.core.rpc.RpcDescriptor

object NotaryRpc {
    val getAttestationDescriptor = RpcDescriptor("/notary/getAttestation",
        GetAttestationRequest::class, GetAttestationResponse::class)
}
