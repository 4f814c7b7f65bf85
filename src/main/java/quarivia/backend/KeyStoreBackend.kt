/*
 * Declares the suspending contract for storing and fetching a space's key, with one request type
 * and one response type per operation.
 */
package quarivia.backend

import quarivia.core.keystore.backend.api.GetSpaceKeyRequest
import quarivia.core.keystore.backend.api.GetSpaceKeyResponse
import quarivia.core.keystore.backend.api.SetSpaceKeyRequest
import quarivia.core.keystore.backend.api.SetSpaceKeyResponse

interface KeyStoreBackend {

    suspend fun setKey(setSpaceKeyRequest: SetSpaceKeyRequest): SetSpaceKeyResponse

    suspend fun getKey(getSpaceKeyRequest: GetSpaceKeyRequest): GetSpaceKeyResponse

}
