package quarivia.client.ui.view

import androidx.compose.ui.awt.ComposeWindow

import java.awt.Window
import java.nio.file.Path

import javax.swing.JFileChooser

import kotlinx.coroutines.coroutineScope

import quarivia.platform.filedialog.WindowsFileDialog
import quarivia.platform.util.OperatingSystem

/**
 * Prompts the user to select a folder to synchronize.  If the user cancels the
 * operation, this function returns `null`.
 */
suspend fun selectFolder(window: ComposeWindow) = coroutineScope {
    val title = "Select the local folder that should be synced:"
    val os = OperatingSystem.detect()
    // Only OperatingSystem.MAC uses the platform dialog; every other system gets the Swing
    // chooser.
    if (os == OperatingSystem.MAC) WindowsFileDialog().selectFolder(title, window)
    else selectFolderSwing(window)
}

/**
 * Prompts the user to select a folder to synchronize, using a
 * [JFileChooser].  If the user cancels the operation, this
 * function returns `null`.
 */
private fun selectFolderSwing(parent: Window): Path? {
    val chooser = JFileChooser()
    // Restricting selection to directories means an approved result is always a folder path.
    chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    val value = chooser.showOpenDialog(parent)
    // Cancel, closing the dialog and an error all return null.
    return if (value == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath()
        else null
}
