package quarivia.client.ui.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow

import kotlinx.coroutines.CoroutineScope

/**
 * Lets the user select the local folder to be synchronized and stores the
 * selected path in [localDir]. If the user cancels the folder selection,
 * [localDir] stays unchanged.
 */
internal class SelectLocalDirTask(
        private val window: ComposeWindow,
        private val localDir: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val path = selectFolder(window)
        if (path != null) localDir.value = path.toString()
    }
}
