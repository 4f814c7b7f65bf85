package quarivia.sync

import kotlinx.coroutines.CoroutineScope

internal class AwaitSyncRequestAction(
    private val syncEngine: SyncEngine
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        syncEngine.requestSyncChannel.receive()
    }
}
