/*
 * Serializable response with no fields, returned for storing recovery keys.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
class StoreRecoveryKeysResponse
