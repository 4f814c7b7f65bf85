/*
 * Renders the client's main screen: a scaffold with a top bar, a bottom bar of status notices, an
 * add button and a drawer with version lines and a shutdown button, around a list of sync
 * connections with enable switches and delete buttons. User actions go to callback objects built
 * from the dispatcher, a coroutine scope and two remembered states. Those two states, the
 * connection pending deletion and the shutdown flag, decide whether the confirmation dialogs drawn
 * after the scaffold appear. A main function previews the screen with an empty list and a dummy
 * dispatcher.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DrawerValue
import androidx.compose.material.ExtendedFloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.rememberDrawerState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import quarivia.client.ui.common.H1
import quarivia.client.ui.common.H2
import quarivia.client.ui.state.AppState
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.state.dispatcher.DummyDispatcher
import quarivia.client.ui.util.preview
import quarivia.client.ui.view.element.OfflineNotice
import quarivia.client.util.ClientInitUtil
import quarivia.sync.syncconnection.SyncConnectionManager

/**
 * Read once when the file's top-level values are initialized and shared by every composition of
 * this screen; each entry becomes its own line in the drawer's version section.
 */
private val versionInfos = ClientInitUtil.clientInfos

@Composable
fun OverviewScreen(
    syncConnections: List<SyncConnectionState>,
    trayIconWorking: Boolean,
    actualAppState: AppState,
    dispatcher: Dispatcher
) {
    // The drawer starts closed, and remembering the state keeps it open or closed across
    // recompositions.
    val scaffoldState = rememberScaffoldState(drawerState = rememberDrawerState(DrawerValue.Closed))
    // Tied to this composition, so coroutines launched through it by the callbacks are cancelled
    // when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // Null means no delete dialog is shown; a non-null value is the connection being confirmed,
    // and its local directory is named in the dialog text.
    val confirmDelete = remember { mutableStateOf<SyncConnectionState?>(null) }
    // True shows the shutdown dialog; dismissing it outside the buttons resets it to false.
    val confirmShutdown = remember { mutableStateOf(false) }
    Scaffold(scaffoldState = scaffoldState, topBar = {
        TopAppBar(title = {
            Text("Overview")
        }, navigationIcon = menuNavigationIcon(coroutineScope, scaffoldState))
    }, bottomBar = {
        Column {
            // ONLINE_LOGGED_IN adds nothing, OFFLINE shows the offline notice, and every other
            // state falls back to printing the enum constant's name.
            when (actualAppState) {
                AppState.ONLINE_LOGGED_IN -> {
                    // no notice required
                }

                AppState.OFFLINE -> {
                    OfflineNotice()
                }

                else -> {
                    Text(actualAppState.name)
                }
            }
            // The warning row is only added when the tray icon reports it is not working.
            if (!trayIconWorking) {
                Row(
                    Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Default.Warning, null)
                    Text("The tray icon is not working - app cannot run in background")
                }
            }
        }
    }, floatingActionButton = {
        if (actualAppState == AppState.ONLINE_LOGGED_IN) {
            // Only reached in ONLINE_LOGGED_IN, so in any other state the screen has no floating
            // action button.
            ExtendedFloatingActionButton(text = {
                Text("Add connection")
            }, onClick = OpenAddSyncConScreenCallback(dispatcher), icon = { Icon(Icons.Default.Add, "Add connection") })
        }
    }, drawerContent = {
        Column(Modifier.width(300.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            H1("Main menu")
            Column {
                Text("Feedback", fontWeight = FontWeight.Bold)
                Text("Do you have feedback for us? Please email us to support@mail.example")
            }
            Column {
                Text("Version", fontWeight = FontWeight.Bold)
                for (version in versionInfos) {
                    Text(version)
                }
            }
            // The weighted spacer takes the drawer's free height, pushing the shutdown button to
            // the bottom.
            Spacer(Modifier.weight(1f))
            // Remembered with the state as key, so the same callback instance is reused across
            // recompositions instead of being rebuilt each time.
            Button(
                onClick = remember(confirmShutdown) { OpenShutdownDialogCallback(confirmShutdown) },
                modifier = Modifier.align(Alignment.Start).padding(12.dp),
                content = {
                    Text("Shutdown")
                }
            )
        }
    }) {
        val columnModifier = Modifier.padding(12.dp)
        Column(columnModifier, verticalArrangement = Arrangement.spacedBy(24.dp)) {
            // The index is used only to decide where dividers go.
            syncConnections.forEachIndexed { index, sc ->
                Row {
                    // The switch shows the stored enabled flag; the callback receives the scope,
                    // the dispatcher and this connection state.
                    Switch(checked = sc.syncConnection.enabled, onCheckedChange = SetSyncConEnabledCallback(coroutineScope, dispatcher, sc))
                    Column(modifier = Modifier.weight(1f).padding(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        H2(sc.syncConnection.localDir.toString())
                        Text(sc.status)
                        // The remote path line is left out when spaceDir is empty.
                        if (sc.syncConnection.spaceDir.isNotEmpty()) {
                            Text("Remote path: ${sc.syncConnection.spaceDir}")
                        }
                        // The selection is listed only when it differs from the default selection.
                        if (sc.syncConnection.selection != SyncConnectionManager.defaultSyncSelection) {
                            Text("Selection: ${sc.syncConnection.selection}")
                        }
                    }
                    IconButton(onClick = OpenDeleteDialogCallback(confirmDelete, sc), content = {
                        Icon(Icons.Default.Delete, "Delete sync connection")
                    })
                }
                // Dividers go only between rows: with three connections, indices 0 and 1 get one
                // and index 2 does not; an empty list draws nothing.
                if (index < syncConnections.size - 1) {
                    Divider() // between
                }
            }
        }
    }
    // dialogs
    confirmDelete.value?.let { sc ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton(onClick = DeleteSyncConCallback(coroutineScope, dispatcher, sc, confirmDelete), content = {
                    Text("Delete")
                })
            },
            modifier = Modifier.width(300.dp),
            dismissButton = {
                Button(onClick = remember(confirmDelete) { CloseDeleteDialogCallback(confirmDelete) }, content = {
                    Text("No, I'll keep it")
                })
            },
            title = {
                Text("Are you sure?")
            },
            text = {
                Text("Are you sure you want to delete the sync connection for ${sc.syncConnection.localDir}?")
            }
        )
    }
    // Like the delete dialog, this sits outside the scaffold and is drawn only while its state is
    // set.
    if (confirmShutdown.value) {
        AlertDialog(
            onDismissRequest = { confirmShutdown.value = false },
            confirmButton = {
                TextButton(onClick = ShutdownCallback(confirmShutdown, dispatcher), content = {
                    Text("Shutdown")
                })
            },
            modifier = Modifier.width(300.dp),
            dismissButton = {
                Button(onClick = remember(confirmShutdown) { CloseShutdownDialogCallback(confirmShutdown) }, content = {
                    Text("No, not now")
                })
            },
            title = {
                Text("Are you sure?")
            },
            text = {
                Text("Are you sure you want to shutdown the app?")
            }
        )
    }
}

/**
 * Preview entry point: renders the screen logged in online with no connections and a working tray
 * icon.
 */
fun main() {
    preview {
        OverviewScreen(
            emptyList(), true, AppState.ONLINE_LOGGED_IN, DummyDispatcher
        )
    }
}
