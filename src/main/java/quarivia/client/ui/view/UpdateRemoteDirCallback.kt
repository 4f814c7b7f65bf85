package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A `(String) -> Unit` callback for when the user updates the
 * remote directory path in the text field.
 */
internal class UpdateRemoteDirCallback(
        private val remoteDir: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        remoteDir.value = value
    }
}
