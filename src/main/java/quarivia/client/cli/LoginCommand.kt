/*
 * Runs the picocli "login" subcommand. It asks for email and password in a loop until
 * userManagement.login succeeds. Each failure that throws StandardException prints the error and
 * starts a new round.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.core.util.error.StandardException

@CommandLine.Command(name = "login", description = ["Login to service.example"])
class LoginCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested: Boolean = false


    override fun run() {
        var loginEmail = ""
        while (true) {
            println("Please enter your user credentials.")
            // The previous email is offered as the default; in the first round it is empty, so an
            // answer is required.
            loginEmail = InteractionUtil.askForString("Email address", loginEmail)
            val loginPassword = InteractionUtil.askForString("Password", password = true)
            try {
                runBlocking {
                    val userManagement = CliUtils.appContext.userManagement
                    userManagement.login(loginEmail, loginPassword)
                }
            } catch (e: StandardException) {
                println("Failed. $e")
                continue
            }
            break
        }
        println("Logged in successfully!")
    }
}
