package quarivia.sync

internal class AddLocalChangeCallback(private val receiver: Any?) :
    (SyncEngine.LocalChange) -> Unit {

    override fun invoke(p1: SyncEngine.LocalChange) {
        (receiver as SyncEngine).addChange(p1)
    }
}
