package quarivia.space.frontend.metadata.cache

import org.jetbrains.exposed.sql.Transaction

/** Runs the given block as the body of a suspended transaction. */
internal class TransactionBody<T>(
    private val func: suspend () -> T,
) : suspend (Transaction) -> T {
    /**
     * Ignores the argument; the statements in func use Exposed's current transaction.
     */
    override suspend fun invoke(transaction: Transaction): T = func()
}
