package quarivia.platform.trayicon

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.nio.file.Path
import javax.imageio.ImageIO

object TrayIconFactory {

    /**
     * Creates a tray icon with an "Open" and a "Quit" menu entry; activating the icon itself opens too.
     * Throws if the platform has no system tray.
     */
    fun create(tooltip: String, onOpen: () -> Unit, onQuit: () -> Unit): TrayIcon {
        // Checked first, so no menu or icon is built without a tray.
        if (!SystemTray.isSupported()) {
            throw UnsupportedOperationException("The system tray is not supported")
        }
        val popup = PopupMenu()
        popup.add(MenuItem("Open").apply { addActionListener { onOpen() } })
        popup.add(MenuItem("Quit").apply { addActionListener { onQuit() } })

        return object : TrayIcon {
            private lateinit var awtIcon: java.awt.TrayIcon

            override fun show(icon: Path) {
                // Each call builds and adds a new AWT icon; calling show twice adds a second one,
                // and hide removes only the latest.
                awtIcon = java.awt.TrayIcon(ImageIO.read(icon.toFile()), tooltip, popup)
                awtIcon.isImageAutoSize = true
                awtIcon.addActionListener { onOpen() }
                SystemTray.getSystemTray().add(awtIcon)
            }

            override fun updateIcon(icon: Path) {
                // Before show the lateinit icon is unset and this throws.
                awtIcon.image = ImageIO.read(icon.toFile())
            }

            override fun hide() {
                SystemTray.getSystemTray().remove(awtIcon)
            }
        }
    }
}
