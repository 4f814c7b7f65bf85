/*
 * Declares the suspending request/response calls a backend implements for spaces and their
 * metadata, plus one default overload that wraps a root directory into a create request.
 */
package quarivia.core.space.backend.api

import quarivia.core.space.model.DirectoryMetadata

/**
 * Interface defining methods, implemented
 * by one of server backends.
 */
interface SpaceBackend {

    suspend fun createSpace(request: CreateSpaceRequest): CreateSpaceResponse

    suspend fun cloneSpace(request: CloneSpaceRequest): CloneSpaceResponse

    suspend fun createSpace(root: DirectoryMetadata): Space {
        // Sends null as the request's second argument and returns only the space from the
        // response.
        return createSpace(CreateSpaceRequest(root, null)).space
    }

    suspend fun listSpaces(request: ListSpacesRequest): ListSpacesResponse

    suspend fun putMetadata(request: PutMetadataRequest): PutMetadataResponse

    suspend fun loadMetadataByCommit(request: LoadMetadataByCommitRequest): LoadMetadataResponse

    suspend fun deleteSpace(request: DeleteSpaceRequest): DeleteSpaceResponse
}
