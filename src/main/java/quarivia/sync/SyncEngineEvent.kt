/*
 * Pairs one sync engine action with up to two optional string details.
 */
package quarivia.sync

data class SyncEngineEvent(
    val action: SyncEngineAction,
    val param1: String? = null,
    val param2: String? = null
)
