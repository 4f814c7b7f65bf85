/*
 * Serializable request carrying a list of NewSecret entries for recovery keys.
 */
package quarivia.core.user.backend.api

import kotlinx.serialization.Serializable

@Serializable
data class StoreRecoveryKeysRequest(
    val secrets: List<NewSecret>
)
