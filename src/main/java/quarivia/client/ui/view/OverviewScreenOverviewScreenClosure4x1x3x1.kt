package quarivia.client.ui.view

import androidx.compose.runtime.MutableState

/**
 * A no-arg callback that opens the shutdown confirmation dialog.
 */
internal class OverviewScreenOverviewScreenClosure4x1x3x1(
        private val confirmShutdown: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmShutdown.value = true
    }
}
