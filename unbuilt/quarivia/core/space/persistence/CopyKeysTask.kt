/*
 * Wraps the key copy from one space to another as a suspending task run in a coroutine scope,
 * handing all work to cloning.copyKeys.
 */
package quarivia.core.space.persistence

import kotlinx.coroutines.CoroutineScope

internal class CopyKeysTask(
    private val cloning: SpaceCloning,
    private val srcSpaceId: Int,
    private val destSpaceId: Int
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cloning.copyKeys(srcSpaceId, destSpaceId)
    }
}
