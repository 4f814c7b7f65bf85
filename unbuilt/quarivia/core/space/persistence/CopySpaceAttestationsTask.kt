/*
 * Wraps the copy of attestations up to a given commit from one space into another as a suspending
 * task, handing all work to cloning.copySpaceAttestations.
 */
package quarivia.core.space.persistence

import kotlinx.coroutines.CoroutineScope

internal class CopySpaceAttestationsTask(
    private val cloning: SpaceCloning,
    private val srcSpaceId: Int,
    private val destSpaceId: Int,
    private val toCommitId: Int
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cloning.copySpaceAttestations(srcSpaceId, destSpaceId, toCommitId)
    }
}
