/*
 * Builds descriptive strings about the running client: a build description, a user agent made of
 * OS name, CPU architecture and JVM name and version, and the local hostname. The user agent is
 * computed once on first use and then reused, and its OS part prefers the Linux os-release name
 * over system properties.
 */
package quarivia.client.util

import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import quarivia.buildInfo

object HostInfo {

    fun getClientInfos(): List<String> = listOf(
        "Build: ${buildInfo.describe()}",
        "User agent: $userAgent",
    )

    fun getHostname(): String = InetAddress.getLocalHost().hostName

    val userAgent: String by lazy {
        "JVM; ${osInfo}; $osArch; $jvmInfo"
    }

    private val osInfo: String
        get() {
            // Try to get actual version from /etc/os-release
            val linuxOsReleaseFile = Path.of("/etc/os-release")
            if (Files.exists(linuxOsReleaseFile)) {
                val osRelease = Properties()
                Files.newInputStream(linuxOsReleaseFile).use(osRelease::load)
                // PRETTY_NAME wins over NAME; Properties keeps the shell-style quotes around
                // values, so they are trimmed below.
                val name = osRelease["PRETTY_NAME"]?.toString() ?: osRelease["NAME"]?.toString()
                if (name != null) {
                    return name.trim('"', ' ')
                }
            }

            return System.getProperty("os.name") + " " + System.getProperty("os.version")
        }

    private val osArch: String
        get() = System.getProperty("os.arch")

    private val jvmInfo: String
        get() = "%s %s".format(
            System.getProperty("java.vm.name"),
            System.getProperty("java.vm.version")
        )
}
