package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A `(String) -> Unit` callback for when the selected radio
 * button in the sync-behavior-options list changes.
 */
internal class UpdateSelectionCallback(
    private val selection: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        selection.value = value
    }
}
