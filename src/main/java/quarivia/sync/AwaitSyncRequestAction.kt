/*
 * Suspends the caller until one request arrives on the engine's sync request channel, consuming
 * it.
 */
package quarivia.sync

import kotlinx.coroutines.CoroutineScope

internal class AwaitSyncRequestAction(
    private val syncEngine: SyncEngine
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        syncEngine.requestSyncChannel.receive()
    }
}
