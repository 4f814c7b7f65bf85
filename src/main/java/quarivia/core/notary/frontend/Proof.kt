/*
 * Holds a proof path plus its attestation timestamp and transaction reference.
 */
package quarivia.core.notary.frontend

class Proof(val leafProof: List<String>, val timestamp: Long, val tsNetwork: String, val tsTransactionId: String)
