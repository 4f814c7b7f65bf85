/*
 * Gathers every space backend RPC into one singleton, pairing each route path with the request and
 * response classes that type it. Each RpcDescriptor's KClass arguments fix its REQ and RES
 * parameters, so SpaceBackendRpcClient gets typed responses from invokeRpc.
 */
package quarivia.core.space.backend

import quarivia.core.rpc.RpcDescriptor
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
import quarivia.core.space.backend.api.content.GetUploadUrlRequest
import quarivia.core.space.backend.api.content.GetUploadUrlResponse

/**
 * Object vals are initialised once, on first access, so all callers share the same descriptor
 * instances.
 */
object SpaceBackendRpc {
    val cloneSpaceDescriptor =
        RpcDescriptor("/space/cloneSpace", CloneSpaceRequest::class, CloneSpaceResponse::class)
    val createSpaceDescriptor =
        RpcDescriptor("/space/createSpace", CreateSpaceRequest::class, CreateSpaceResponse::class)
    val deleteSpaceDescriptor =
        RpcDescriptor("/space/deleteSpace", DeleteSpaceRequest::class, DeleteSpaceResponse::class)
    val listSpacesDescriptor =
        RpcDescriptor("/space/listSpaces", ListSpacesRequest::class, ListSpacesResponse::class)
    /**
     * The response class is not named after the request; a by-commit load returns
     * LoadMetadataResponse.
     */
    val loadMetadataByCommitDescriptor = RpcDescriptor(
        "/space/loadMetadataByCommit", LoadMetadataByCommitRequest::class,
        LoadMetadataResponse::class
    )
    val putMetadataDescriptor =
        RpcDescriptor("/space/putMetadata", PutMetadataRequest::class, PutMetadataResponse::class)

    /**
     * Content routes sit under /space/content/ and use hyphenated names, unlike the camelCase
     * routes above.
     */
    val getUploadUrlDescriptor = RpcDescriptor("/space/content/get-upload-url",
        GetUploadUrlRequest::class,
        GetUploadUrlResponse::class)

}
