package quarivia.client.ui.util

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

/** Shows [content] in a window of its own, for developing a screen without the rest of the app. */
fun preview(content: @Composable (ComposeWindow) -> Unit) {
    // application blocks until exitApplication, so preview returns only after the window closes.
    application {
        // Closing the window ends the preview.
        Window(onCloseRequest = ::exitApplication, title = "Preview") {
            MaterialTheme {
                content(window)
            }
        }
    }
}
