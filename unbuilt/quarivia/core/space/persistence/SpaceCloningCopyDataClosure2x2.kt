package quarivia.core.space.persistence

import kotlinx.coroutines.CoroutineScope

internal class SpaceCloningCopyDataClosure2x2(
    private val cloning: SpaceCloning,
    private val srcSpaceId: Int,
    private val destSpaceId: Int,
    private val toCommitId: Int
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cloning.copySpaceAttestations(srcSpaceId, destSpaceId, toCommitId)
    }
}
