package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.nio.file.Path
import kotlinx.coroutines.launch
import org.jetbrains.skiko.MainUIDispatcher
import quarivia.client.ui.action.AddSyncConAction
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.common.H1
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.sync.syncconnection.SyncConnectionManager

/**
 * Each option is a selection pattern and its label. The default comes first and is preselected.
 */
private val selectionOptions = listOf(
    SyncConnectionManager.defaultSyncSelection to "All files except hidden and temporary ones",
    "+**" to "All files",
)

@Composable
fun AddSyncConScreen(account: AccountState, closeTarget: ActiveScreen?, dispatcher: Dispatcher, window: ComposeWindow) {
    // This form state survives recomposition but is lost when the screen leaves the composition.
    val localDir = remember { mutableStateOf("") }
    val remoteDir = remember { mutableStateOf("") }
    val selection = remember { mutableStateOf(SyncConnectionManager.defaultSyncSelection) }
    val exception = remember { mutableStateOf<Exception?>(null) }
    val coroutineScope = rememberCoroutineScope()
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        H1("Add sync connection")
        // The error row stays until it is dismissed or replaced.
        exception.value?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Warning, null)
                Text(it.message ?: it.toString(), Modifier.weight(1f), color = MaterialTheme.colors.error)
                IconButton(onClick = DismissAddSyncConErrorCallback(exception)) {
                    Icon(Icons.Default.Close, "Close")
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(localDir.value.ifEmpty { "No local folder selected" }, Modifier.weight(1f))
            // the modal dialog runs its own event loop, which must not run inside a Compose frame
            Button(onClick = { coroutineScope.launch(MainUIDispatcher, block = SelectLocalDirTask(window, localDir)) }) {
                Text("Select folder")
            }
        }
        TextField(
            remoteDir.value, UpdateRemoteDirCallback(remoteDir), Modifier.fillMaxWidth(),
            label = { Text("Remote path (empty for the whole space)") }, singleLine = true
        )
        SelectionOptions(selection.value, UpdateSelectionCallback(selection))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Create stays disabled until a folder is chosen; the remote path may be empty.
            Button(enabled = localDir.value.isNotEmpty(), onClick = {
                coroutineScope.launch {
                    try {
                        // The connection always goes to the first space. With no spaces, first()
                        // throws NoSuchElementException, which is shown as the error.
                        val spaceId = account.spaces.first().id
                        dispatcher.dispatch(AddSyncConAction(Path.of(localDir.value), remoteDir.value, selection.value, spaceId))
                    } catch (e: Exception) {
                        // On failure the form stays open with its input; on success the action
                        // switches the screen.
                        exception.value = e
                    }
                }
            }) {
                Text("Create")
            }
            // Without a close target there is no Cancel button.
            if (closeTarget != null) {
                TextButton(onClick = { dispatcher.setActiveScreen(closeTarget) }) {
                    Text("Cancel")
                }
            }
        }
    }
}

/** Dismisses the error shown on the add-synchronized-connection screen. */
fun dismissAddSyncConError(exception: MutableState<Exception?>) {
    exception.value = null
}

@Composable
private fun SelectionOptions(selected: String, onChange: (String) -> Unit) {
    Column {
        Text("Sync behaviour", fontWeight = FontWeight.Bold)
        // Radio buttons, one per option; clicking reports the option's pattern, not its label.
        for ((option, label) in selectionOptions) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = option == selected, onClick = { onChange(option) })
                Text(label)
            }
        }
    }
}
