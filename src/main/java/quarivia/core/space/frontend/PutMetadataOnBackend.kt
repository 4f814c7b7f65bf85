/*
 * Wraps a space backend as a suspendable function, passing each metadata request straight to its
 * putMetadata call and returning that response unchanged.
 */
package quarivia.core.space.frontend

import quarivia.core.space.backend.api.PutMetadataRequest
import quarivia.core.space.backend.api.PutMetadataResponse
import quarivia.core.space.backend.api.SpaceBackend

internal class PutMetadataOnBackend(private val backend: SpaceBackend) :
    suspend (PutMetadataRequest) -> PutMetadataResponse {
    override suspend operator fun invoke(request: PutMetadataRequest): PutMetadataResponse {
        return backend.putMetadata(request)
    }
}
