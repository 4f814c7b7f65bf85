package quarivia.platform.filedialog

import java.awt.FileDialog
import java.awt.Frame
import java.nio.file.Path

/**
 * Native folder selection through an AWT [FileDialog] (on macOS in directory mode).
 */
class WindowsFileDialog {

    /** Returns the selected folder, or `null` if the user cancelled. */
    fun selectFolder(title: String, parent: Frame): Path? {
        // Directory mode is switched on only around this dialog; finally resets it even when
        // showing throws.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        try {
            val dialog = FileDialog(parent, title, FileDialog.LOAD)
            dialog.isVisible = true
            val dir = dialog.directory ?: return null
            val file = dialog.file ?: return null
            // In directory mode the chosen folder comes back as file inside directory.
            return Path.of(dir, file)
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", "false")
        }
    }
}
