/*
 * Drives a tray icon from a client status that it polls. runControlLoop shows the icon, then every
 * 500 ms reads the status and swaps between two images that the constructor copies from classpath
 * resources into temp files. Menu callbacks launch the open and quit handlers as coroutines in
 * workScope. Calling close or cancelling the loop clears enabled, so the loop exits at its next
 * check and the finally block hides the icon.
 */
package quarivia.client.ui.trayicon

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

import quarivia.platform.trayicon.TrayIcon
import quarivia.platform.trayicon.TrayIconFactory
import quarivia.util.TempFile

class TrayIconControl(
    private val workScope: CoroutineScope,
    private val onOpenRequest: suspend () -> Unit,
    private val onQuitRequest: suspend () -> Unit,
) {
    private val log = LoggerFactory.getLogger(javaClass.name)

    /**
     * Both files are written during construction, so a missing resource makes the constructor
     * throw.
     */
    private val iconActive = getIconPath("icon1-24p.png")
    private val iconInactive = getIconPath("icon2-24p.png")

    private var enabled = true
    /**
     * Starts true to match the initial show(iconActive).
     */
    private var showingActive = true

    suspend fun runControlLoop(getStatus: () -> ClientStatus) {
        val icon: TrayIcon = TrayIconFactory.create(
            "Quarivia",
            { workScope.launch { onOpenRequest() } },
            { workScope.launch { onQuitRequest() } },
        )
        icon.show(iconActive)

        try {
            while (enabled) {
                val status = getStatus()
                // While working, the icon alternates between active and inactive
                val newShowingActive = when (status) {
                    ClientStatus.OFF -> false
                    ClientStatus.READY -> true
                    ClientStatus.WORKING -> !showingActive
                }

                // The icon is updated only when the shown state flips; WORKING flips it every
                // tick, so the image blinks over a 1 s cycle.
                if (newShowingActive && !showingActive) {
                    icon.updateIcon(iconActive)
                }
                if (!newShowingActive && showingActive) {
                    icon.updateIcon(iconInactive)
                }
                showingActive = newShowingActive

                try {
                    delay(500)
                } catch (e: CancellationException) {
                    log.debug("Disabling tray icon due to cancellation")
                    enabled = false
                }
            }
        } finally {
            icon.hide()
        }
    }

    fun close() {
        enabled = false
    }

    private fun getIconPath(filename: String): Path {
        // The name is fixed per icon, so Files.write overwrites any file already at this path.
        val out = TempFile.defaultTempPath.resolve("tray-icon_$filename")
        val data = javaClass.classLoader.getResourceAsStream("tray-icon/$filename")?.use { it.readAllBytes() }
            ?: throw Exception("Icon $filename not found")

        Files.write(out, data)
        return out
    }
}
