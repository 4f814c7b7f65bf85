/*
 * Console prompts that repeat until the answer is acceptable. A default is shown in brackets and
 * is used when the user enters an empty line. When input has ended, the default is used, or an
 * IllegalStateException is thrown if there is none.
 */
package quarivia.client.cli

import java.util.regex.Pattern

object InteractionUtil {
    fun askForString(
        question: String, defaultValue: String = "", valid: ((s: String) -> Boolean)? = null, password: Boolean = false
    ): String {
        while (true) {
            print(question + (if (defaultValue != "") " [$defaultValue]" else "") + ": ")
            // In password mode the console reads without echo; without a console, such as when
            // input is piped, the line is read in plain text.
            val line = if (password) {
                val console = System.console()
                if (console != null) {
                    console.readPassword()?.joinToString("")
                } else {
                    readlnOrNull()
                }
            } else {
                readlnOrNull()
            } ?: defaultValue.ifEmpty { throw IllegalStateException("Input is required") } // end of input
            val answer = if (line == "") defaultValue else line
            // A given validator alone decides, so it may accept blank answers; without one, blank
            // or whitespace-only answers are rejected.
            if (valid != null) {
                if (!valid(answer)) {
                    println("Please enter valid input")
                    continue
                }
            } else if(answer.trim() == "") {
                println("Input is required")
                continue
            }
            return answer
        }
    }

    fun askForInt(question: String, defaultValue: Int? = null): Int {
        while (true) {
            print(question + (if (defaultValue != null) " [$defaultValue]" else "") + ": ")
            // Non-numeric input falls back to the default, so "abc" with default 3 returns 3.
            // Without a default the prompt repeats.
            val answer = (readlnOrNull() ?: defaultValue?.toString() ?: throw IllegalStateException("Please enter a number")).toIntOrNull() ?: defaultValue
            if (answer != null) {
                return answer
            } else {
                println("Please enter a number")
            }
        }
    }

    /**
     * Ask user for the name of the local client. Show given default name.
     */
    fun askClientName(defaultClientName: String): String {
        // The whole answer must be 2 to 16 word characters, and \w also allows underscores, so
        // "my_pc" passes and "a b" fails.
        val clientNamePattern = Pattern.compile("\\w{2,16}")
        return askForString(
            "Please choose a name for this client (2 to 16 letters and numbers, without special characters or whitespaces)",
            defaultClientName, valid = { answer ->
            clientNamePattern.matcher(answer).matches()
        })
    }

}
