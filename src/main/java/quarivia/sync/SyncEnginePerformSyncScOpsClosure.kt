package quarivia.sync

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SyncEnginePerformSyncScOpsClosure(receiver0: Any?) :
    FunctionReferenceImpl(
        1, receiver0, SyncEngine::class.java,
        "addChange", "addChange(Lversiobit/sync/SyncEngine\$LocalChange;)V", 0
    ),
    (SyncEngine.LocalChange) -> Unit {

    override fun invoke(p1: SyncEngine.LocalChange) {
        (receiver as SyncEngine).addChange(p1)
    }
}
