/*
 * Keeps timestamping transactions in a process-local list, implementing TimestampingService
 * without any network access. storeData records a PENDING entry under a random ID, and
 * getTransaction returns the matching entry by ID. finalizeTransaction is called separately, after
 * storeData, to move an entry to FINALIZED and stamp it with the current time.
 */
package quarivia.core.timestamping

import kotlin.random.Random
import quarivia.core.timestamping.api.TimestampingService
import quarivia.core.timestamping.api.TransactionStatus
import quarivia.core.timestamping.api.model.TimestampingGetTransactionRequest
import quarivia.core.timestamping.api.model.TimestampingGetTransactionResponse
import quarivia.core.timestamping.api.model.TimestampingStoreDataRequest
import quarivia.core.timestamping.api.model.TimestampingStoreDataResponse
import quarivia.core.timestamping.api.model.TransactionReport
import quarivia.core.util.millisNowUtc

class MemoryTimestampingService : TimestampingService {
    /**
     * Entries are immutable data objects, so a status change replaces an element rather than
     * mutating it; finalized entries end up at the back of the list.
     */
    private val transactions = mutableListOf<TimestampingGetTransactionResponse>()

    override suspend fun storeData(request: TimestampingStoreDataRequest): TimestampingStoreDataResponse {
        // The ID is a random Long in decimal, so it can be negative, for example "-42"; every
        // report number starts at zero and only the submitted data is kept.
        val transaction = TimestampingGetTransactionResponse(
            transactionId = Random.nextLong().toString(),
            status = TransactionStatus.PENDING,
            report = TransactionReport(0L, 0L, 0L, request.data, 0L, 0L, 0L, 0L)
        )

        transactions.add(transaction)

        // The reported network is MAINNET for every request.
        return TimestampingStoreDataResponse(
            transaction.transactionId,
            EthNetwork.MAINNET
        )
    }

    override suspend fun getTransaction(request: TimestampingGetTransactionRequest): TimestampingGetTransactionResponse {
        // An unknown ID yields a NOT_FOUND response with a null report instead of an exception.
        return transactions.firstOrNull { it.transactionId == request.transactionId }
            ?: TimestampingGetTransactionResponse(request.transactionId, TransactionStatus.NOT_FOUND, null)
    }

    fun finalizeTransaction(transactionId: String) {
        // Unlike getTransaction, this throws NoSuchElementException for an ID that was never
        // stored.
        val original = transactions.first { it.transactionId == transactionId }
        val updated = original.copy(
            status = TransactionStatus.FINALIZED,
            report = original.report!!.copy(
                timestampUtc = millisNowUtc(),
            )
        )

        // remove drops the first element equal to original; updated differs in status, so it is
        // never the one removed.
        transactions.add(updated)
        transactions.remove(original)
    }
}
