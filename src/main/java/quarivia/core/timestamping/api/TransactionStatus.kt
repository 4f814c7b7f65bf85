/*
 * Lifecycle states a transaction lookup can report, from not found to finalized.
 */
package quarivia.core.timestamping.api

enum class TransactionStatus {
    NOT_FOUND,
    PENDING,
    LATEST,
    FINALIZED
}
