/*
 * Starts syncing for the foreground `run` command: it fetches the sync connections, builds a
 * SyncEngine for each with the session's space limits, enables each engine, then parks the thread
 * forever to keep the process alive. Each suspend call runs to completion under runBlocking before
 * the next one starts. With no connections it prints a hint and returns.
 */
package quarivia.client.cli

import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.runBlocking

import picocli.CommandLine

import quarivia.client.cli.CliUtils.appContext
import quarivia.sync.SyncEngine

@CommandLine.Command(
    name = "run",
    description = ["Starts continues synchronization jobs for the configured sync connections in foreground"],
)
class RunCommand : Runnable {
    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true)
    var helpRequested = false

    override fun run() {
        val syncCons = runBlocking {
            appContext.syncConnectionManager.listAndCheckSyncConnections()
        }
        if (syncCons.isNotEmpty()) {
            syncCons.forEach { syncCon ->
                // The second constructor parameter keeps its default value
                val syncEngine = SyncEngine(
                    appContext.db,
                    spaceFrontendService = appContext.spaceFrontendService,
                    syncConnection = syncCon,
                    limits = runBlocking {
                        // Evaluated separately for each connection, so the session is read once
                        // for every engine built.
                        appContext.sessionStore.getSession().limits.space
                    },
                )
                runBlocking {
                    syncEngine.setEnabled(true)
                }
            }

            // Block forever so the sync engines keep running in the foreground
            CountDownLatch(1).await()
        } else {
            println("No sync connections exist - there is nothing to do. Please call 'quarivia sync add'")
        }
    }
}
