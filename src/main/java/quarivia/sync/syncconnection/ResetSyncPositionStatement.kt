package quarivia.sync.syncconnection

import org.jetbrains.exposed.sql.Transaction

/**
 * When executed it resets the sync position of the connection
 */
internal class ResetSyncPositionStatement(private val syncCon: SyncConnection) : suspend (Transaction) -> Unit {
    override suspend operator fun invoke(transaction: Transaction) {
        // !! throws when no row has this id; the change is written when the transaction commits.
        val sc = SyncConnectionEntity.findById(syncCon.id)!!

        sc.syncPosition = null
    }
}
