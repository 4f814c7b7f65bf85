/*
 * Keeps the application context shared by all CLI commands and loads a space through its frontend
 * service, blocking the calling thread until it returns.
 */
package quarivia.client.cli

import kotlinx.coroutines.runBlocking
import quarivia.context.AppContext
import quarivia.core.space.backend.api.Space

object CliUtils {
    lateinit var appContext: AppContext
    
    fun loadSpace(spaceId: String?): Space {
        return runBlocking {
            val spaceFrontendService = appContext.spaceFrontendService
            if (spaceId != null) {
                // The id is parsed with toInt, so a non-numeric value throws
                // NumberFormatException.
                spaceFrontendService.loadSpace(spaceId.toInt())
            } else {
                spaceFrontendService.loadSpace()
            }
        }
    }
}
