package quarivia.client.ui.view

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/**
 * A function that checks if the Tab key was pressed.
 */
internal object PasswordTabKeyFilter : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent) = it.key == Key.Tab
}
