/*
 * Keeps one sync engine per connection id, built on first lookup, and merges every engine's events
 * into one stream tagged with that id, which subscribers read from events.
 */
package quarivia.sync

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import quarivia.context.Database
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.syncconnection.SyncConnection

class SyncEngineManager(
    val db: Database,
    val spaceFrontendService: SpaceFrontendService
) {

    private val engines = ConcurrentHashMap<Int, SyncEngine>()

    data class Event(val syncConId: Int, val syncEngineEvent: SyncEngineEvent)

    /**
     * Replays the last 100 events to new subscribers; once full the oldest is dropped, so tryEmit
     * never fails.
     */
    private val eventBus = MutableSharedFlow<Event>(
        replay = 100, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<Event> = eventBus.asSharedFlow()

    fun getOrCreate(syncConnection: SyncConnection): SyncEngine {
        // Concurrent callers for a new id may each build an engine, but only one is stored and
        // returned.
        return engines.getOrPut(syncConnection.id) { createSyncEngine(syncConnection) }
    }

    fun list(): List<Pair<Int, SyncEngine>> = engines.toList()

    private fun createSyncEngine(syncConnection: SyncConnection): SyncEngine = SyncEngine(
        db,
        { eventBus.tryEmit(Event(syncConnection.id, it)) },
        spaceFrontendService,
        syncConnection,
        SpaceLimits.default,
    )
}
