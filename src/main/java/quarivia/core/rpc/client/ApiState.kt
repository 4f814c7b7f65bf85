/*
 * Enumerates three API states: okay, failure and unreachable.
 */
package quarivia.core.rpc.client

enum class ApiState {
    OKAY, FAILURE, UNREACHABLE
}
