/*
 * Serializable response giving a transaction's identifier, its status and a report that may be
 * absent.
 */
package quarivia.core.timestamping.api.model

import kotlinx.serialization.Serializable
import quarivia.core.timestamping.api.TransactionStatus

/**
 * Callers must handle a null report.
 */
@Serializable
data class TimestampingGetTransactionResponse(
    val transactionId: String,
    val status: TransactionStatus,
    val report: TransactionReport?
)
