package quarivia.client.ui.common

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * H1 and H2 use the smaller h5 and h6 typography styles.
 */
@Composable
fun H1(text: String) {
    Text(text, style = MaterialTheme.typography.h5)
}

@Composable
fun H2(text: String) {
    Text(text, style = MaterialTheme.typography.h6)
}
