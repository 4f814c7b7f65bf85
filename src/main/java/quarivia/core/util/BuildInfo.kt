/*
 * Build identification; describe() renders the version followed by the hash and timestamp in
 * parentheses.
 */
package quarivia.core.util

data class BuildInfo(
    val gitHash: String,
    val buildTimestamp: String,
    val quariviaVersion: String
) {
    fun describe(): String = "$quariviaVersion ($gitHash, $buildTimestamp)"
}
