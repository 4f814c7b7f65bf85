package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A [(String) -> Unit][(String) -> Unit] callback for when the user updates the
 * remote directory path in the text field.
 */
internal class AddSyncConScreenAddSyncConScreenClosure1x5x1x1x1(
        private val remoteDir: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        remoteDir.value = value
    }
}
