/*
 * Exposes a sync engine's addChange as a plain function over local changes.
 */
package quarivia.sync

internal class AddLocalChangeCallback(private val syncEngine: SyncEngine) :
    (SyncEngine.LocalChange) -> Unit {

    override fun invoke(localChange: SyncEngine.LocalChange) {
        syncEngine.addChange(localChange)
    }
}
