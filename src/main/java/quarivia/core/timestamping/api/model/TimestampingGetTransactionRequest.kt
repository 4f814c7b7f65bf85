/*
 * Serializable request body carrying only the transaction ID to look up.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable

@Serializable
data class TimestampingGetTransactionRequest(
    val transactionId: String,
)
