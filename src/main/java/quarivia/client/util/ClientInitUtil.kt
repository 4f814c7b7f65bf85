package quarivia.client.util

import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext

object ClientInitUtil {

    /** Build and user agent lines, shown in the main menu and in error reports */
    val clientInfos: List<String>
        get() = HostInfo.getClientInfos()

    fun createAppContext(): AppContext = CloudAppContext(AppDataFolder.createDefault())
}
