/*
 * Pairs each Ethereum network with its chain ID and a priority-fee flag.
 */
package quarivia.core.timestamping

enum class EthNetwork(val chainId: Long, val needsPriorityFee: Boolean) {
    MAINNET(1, true),
    SEPOLIA(11155111, true),
    ARB_MAINNET(42161, false),
    ARB_SEPOLIA(421614, false)
}
