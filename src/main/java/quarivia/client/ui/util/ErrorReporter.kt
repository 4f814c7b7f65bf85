/*
 * Builds and shows a plain AWT window with an apology, the local time, client info lines, the
 * stack trace and a Close button. A vertical panel holds the content inside a left-aligned
 * FlowLayout panel, which keeps it at its preferred size. Both Close and the window's close box
 * dispose the frame, then run onClose, which by default exits with status 1.
 */
package quarivia.client.ui.util

import java.awt.Button
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Label
import java.awt.Panel
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.Instant
import java.time.temporal.ChronoUnit

import javax.swing.BoxLayout
import javax.swing.JScrollPane
import javax.swing.JTextArea

import kotlin.system.exitProcess

import quarivia.client.util.ClientInitUtil

/** Shows the user a detailed error report. */
object ErrorReporter {
    /**
     * Returns once the window is shown; onClose runs later, when the user closes it.
     */
    fun showErrorReport(exception: Throwable, onClose: () -> Unit = { exitProcess(1) }) {
        val frame = Frame("Acme error report")
        val layout = Panel().apply { this.layout = BoxLayout(this, BoxLayout.Y_AXIS) }

        layout.add(Label("Sorry, an internal error has occurred."))
        // Truncation drops sub-second digits, so 12:00:05.734Z prints as 12:00:05Z.
        layout.add(Label("Local time: ${Instant.now().truncatedTo(ChronoUnit.SECONDS)}"))
        for (item in ClientInitUtil.clientInfos) {
            layout.add(Label(item))
        }
        layout.add(Label(""))
        layout.add(Label("Error details:"))
        val scrollPane = JScrollPane(JTextArea(15, 70).apply {
            isEditable = false
            text = exception.stackTraceToString()
            // Caret at 0 keeps the view scrolled to the top of the trace.
            caretPosition = 0
        })
        layout.add(scrollPane)
        layout.add(Label(
            "Please report this issue by taking a screenshot of this message " +
                    "and contacting us at support@acme.example."))
        layout.add(Label(""))

        val closeButton = Button("Close").apply {
            addActionListener {
                frame.dispose()
                onClose()
            }
        }
        layout.add(closeButton)

        val containerLayout = Panel().apply {
            this.layout = FlowLayout(FlowLayout.LEFT)
            add(layout)
        }
        frame.add(containerLayout)
        frame.pack()
        // Null centers the frame on screen; this comes after pack so the size is known.
        frame.setLocationRelativeTo(null)

        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                frame.dispose()
                onClose()
            }
        })

        frame.isVisible = true
    }
}
