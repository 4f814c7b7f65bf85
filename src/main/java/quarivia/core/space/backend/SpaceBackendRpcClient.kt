/*
 * Implements SpaceBackend by passing each request to the injected RpcClient with the matching
 * SpaceBackendRpc descriptor and returning its response unchanged. Only putMetadata adds logic: it
 * catches FailedPreconditionException and, for two fine codes, rethrows it as
 * ConcurrentSpaceModificationException. Other exceptions from any method propagate as thrown.
 */
package quarivia.core.space.backend

import quarivia.core.rpc.client.RpcClient
import quarivia.core.space.backend.api.CloneSpaceRequest
import quarivia.core.space.backend.api.CloneSpaceResponse
import quarivia.core.space.backend.api.CreateSpaceRequest
import quarivia.core.space.backend.api.CreateSpaceResponse
import quarivia.core.space.backend.api.DeleteSpaceRequest
import quarivia.core.space.backend.api.DeleteSpaceResponse
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.backend.api.ListSpacesResponse
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.backend.api.LoadMetadataResponse
import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.SpaceBackend
import quarivia.core.space.backend.api.error.ConcurrentSpaceModificationException
import quarivia.core.util.error.FailedPreconditionException

/**
 * Keeps no state of its own; each call is a single invokeRpc on the wrapped client.
 */
class SpaceBackendRpcClient(private val rpcClient: RpcClient) : SpaceBackend {

    override suspend fun cloneSpace(request: CloneSpaceRequest): CloneSpaceResponse {
        return rpcClient.invokeRpc(SpaceBackendRpc.cloneSpaceDescriptor, request)
    }

    override suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse {
        return rpcClient.invokeRpc(SpaceBackendRpc.createSpaceDescriptor, request)
    }

    override suspend fun deleteSpace(request: DeleteSpaceRequest): DeleteSpaceResponse {
        return rpcClient.invokeRpc(SpaceBackendRpc.deleteSpaceDescriptor, request)
    }

    override suspend fun listSpaces(request: ListSpacesRequest): ListSpacesResponse {
        return rpcClient.invokeRpc(SpaceBackendRpc.listSpacesDescriptor, request)
    }

    override suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse {
        return rpcClient.invokeRpc(SpaceBackendRpc.loadMetadataByCommitDescriptor, request)
    }

    // Backend precondition failures about the space root are surfaced as concurrent modifications.
    override suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse {
        // try is an expression here, so a successful call's response is the return value and every
        // catch branch throws.
        return try {
            rpcClient.invokeRpc(SpaceBackendRpc.putMetadataDescriptor, request)
        } catch (e: FailedPreconditionException) {
            // For example, "OUTDATED_ROOT" becomes a concurrent-modification error that carries
            // details, and "CONCURRENT_MODIFICATION" becomes one without them; any other code
            // rethrows the original exception.
            when (e.fineCode) {
                "OUTDATED_ROOT" -> {
                    // Only this branch forwards the details, asserting with !! that the backend
                    // supplied them.
                    throw ConcurrentSpaceModificationException(e.fineCode, e.details!!)
                }
                "CONCURRENT_MODIFICATION" -> {
                    // Only the fine code is passed here, so the original exception's details are
                    // dropped.
                    throw ConcurrentSpaceModificationException(e.fineCode)
                }
                else -> throw e
            }
        }
    }
}
