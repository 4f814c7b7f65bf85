package quarivia.platform.trayicon

import java.nio.file.Path

/** An icon in the system tray, showing one of the given image files. */
interface TrayIcon {
    /**
     * Call this before updateIcon or hide; both use the icon it creates.
     */
    fun show(icon: Path)

    fun updateIcon(icon: Path)

    fun hide()
}
