package quarivia.client.ui.view

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key

/** A function that checks if a key is the Tab key. */
internal object EmailTabKeyFilter : (KeyEvent) -> Boolean {
    /**
     * Returning true consumes the event, so Tab never reaches the field.
     */
    override fun invoke(it: KeyEvent) = it.key == Key.Tab
}
