package quarivia.core.timestamping.api

import quarivia.core.timestamping.api.model.TimestampingGetTransactionRequest
import quarivia.core.timestamping.api.model.TimestampingGetTransactionResponse
import quarivia.core.timestamping.api.model.TimestampingStoreDataRequest
import quarivia.core.timestamping.api.model.TimestampingStoreDataResponse

/**
 * Asynchronous contract for storing data to be timestamped and querying a transaction by ID.
 * Implementers supply the two request-based methods, and the string overloads wrap their argument
 * in the matching request type and delegate to them.
 */
interface TimestampingService {
    suspend fun storeData(request: TimestampingStoreDataRequest):
            TimestampingStoreDataResponse

    suspend fun storeData(data: String) = storeData(TimestampingStoreDataRequest(data))

    suspend fun getTransaction(request: TimestampingGetTransactionRequest):
            TimestampingGetTransactionResponse

    suspend fun getTransaction(transactionId: String) =
        getTransaction(TimestampingGetTransactionRequest(transactionId))
}
