package quarivia.client.ui.view.element

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OfflineNotice() {
    Row(
        Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.Warning, null)
        Text("Offline - the server cannot be reached, sync will retry")
    }
}
