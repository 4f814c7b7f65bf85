package quarivia.client.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.awaitApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import quarivia.client.ui.action.LoadUserDataAction
import quarivia.client.ui.action.StoreSyncEventAction
import quarivia.client.ui.action.UiAction
import quarivia.client.ui.action.closeManagementGui
import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.action.setActualAppState
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.AppState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.trayicon.ClientStatus
import quarivia.client.ui.trayicon.TrayIconControl
import quarivia.client.ui.view.RootScreen
import quarivia.context.AppContext
import quarivia.core.rpc.client.ApiState
import quarivia.core.util.error.UnavailableException
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent

/**
 * Owns the world state and drives everything of the GUI mode: session, sync engines, tray icon and window.
 * [run] returns when the user has shut the app down.
 */
class WorldController(private val appContext: AppContext, private val scope: CoroutineScope) {

    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Starts hidden and OFFLINE while the desired state is ONLINE_LOGGED_IN; the session load
     * moves it on.
     */
    private val state = MutableStateFlow(
        WorldState(
            account = AccountState(emptyList()),
            syncConnections = emptyList(),
            activeScreen = ActiveScreen.NONE,
            desiredAppState = AppState.ONLINE_LOGGED_IN,
            actualAppState = AppState.OFFLINE,
        )
    )

    /**
     * Every state change goes through this dispatcher.
     */
    private val dispatcher = object : Dispatcher {
        override fun updateState(actionName: String?, updater: (WorldState) -> WorldState) {
            log.debug("Update state: {}", actionName)
            // not MutableStateFlow.update: its retry loop could run an updater twice
            synchronized(this) {
                // Locks on the dispatcher object, so updaters from any thread run one after
                // another and none is lost.
                state.value = updater(state.value)
            }
        }

        override suspend fun dispatch(action: UiAction) {
            log.info("Dispatching $action")
            // Actions run off the UI thread, and their failures propagate to the caller.
            withContext(Dispatchers.Default) {
                action.execute(appContext, ::updateState)
            }
        }
    }

    /**
     * Stays null until the tray icon is built.
     */
    private var trayIconControl: TrayIconControl? = null

    // the job loading the user data, so that a reload is not started twice
    @Volatile
    private var loadJob: Job? = null

    /**
     * Order matters here: subscribe, start the work, show the UI, and shut down once the UI exits.
     */
    suspend fun run() {
        // subscribe before the first RPC is made
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            appContext.syncEngineManager.events.collect {
                StoreSyncEventAction(it.syncEngineEvent, it.syncConId, scope).execute(appContext, dispatcher::updateState)
            }
        }
        // The same applies to the API state bus, so it sees the first load's calls.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            appContext.apiStateEventBus.collect { onApiStateChange(it) }
        }

        // Kept so that onApiStateChange does not start a second load while this one runs.
        loadJob = scope.launch { startSession() }
        scope.launch { reconcileSyncEngines() }
        val trayJob = scope.launch { runTrayIcon() }

        // Suspends until exitApplication is called.
        awaitApplication {
            val s by state.collectAsState()
            // A requested shutdown ends the UI, which lets run continue with the shutdown steps.
            if (s.desiredAppState == AppState.SHUTDOWN) {
                exitApplication()
            }
            Window(
                onCloseRequest = { if (s.trayIconWorking) dispatcher.closeManagementGui() else dispatcher.requestShutdown() },
                visible = s.activeScreen != ActiveScreen.NONE,
                title = "Quarivia"
            ) {
                MaterialTheme {
                    RootScreen(dispatcher, s, window)
                }
            }
        }

        log.info("Shutting down")
        // The tray icon is closed and its job joined before the other children are cancelled.
        trayIconControl?.close()
        trayJob.join()
        // Cancels the event collectors, the reconciler and any running load.
        scope.coroutineContext.job.cancelChildren()
        // Engines are stopped explicitly, because cancelling the reconciler leaves them as they
        // were.
        for ((_, engine) in appContext.syncEngineManager.list()) {
            engine.setEnabled(false)
        }
        dispatcher.setActualAppState(AppState.SHUTDOWN)
    }

    /**
     * Only UnavailableException is retried. Other failures end the load job, and one successful
     * pass returns.
     */
    private suspend fun startSession() {
        while (true) {
            try {
                if (appContext.sessionStore.getSessionOrNull() == null) {
                    dispatcher.setActualAppState(AppState.LOGIN_NEEDED)
                    dispatcher.setActiveScreen(ActiveScreen.LOGIN)
                } else {
                    dispatcher.dispatch(LoadUserDataAction())
                    dispatcher.updateState("Show initial screen") {
                        // The window opens on start only without connections or without a tray
                        // icon; otherwise the app starts in the tray.
                        if (it.syncConnections.isEmpty() || !it.trayIconWorking) it.copy(activeScreen = managementScreen(it)) else it
                    }
                }
                return
            } catch (e: UnavailableException) {
                log.warn("Backend unavailable, retrying in 30 seconds: $e")
                // 30000 ms is 30 seconds.
                delay(30000)
            }
        }
    }

    /**
     * Runs inside the API state bus collector.
     */
    private fun onApiStateChange(apiState: ApiState) {
        val actual = state.value.actualAppState
        // Only an online app drops to OFFLINE; states like LOGIN_NEEDED are kept.
        if (apiState != ApiState.OKAY && actual == AppState.ONLINE_LOGGED_IN) {
            dispatcher.setActualAppState(AppState.OFFLINE)
        }
        // the reload runs apart: its own RPCs emit to this bus, which waits for this collector
        if (apiState == ApiState.OKAY && actual == AppState.OFFLINE && loadJob?.isActive != true) {
            loadJob = scope.launch {
                try {
                    dispatcher.dispatch(LoadUserDataAction())
                } catch (e: Exception) {
                    log.warn("Failed to reload user data: $e")
                }
            }
        }
    }

    /**
     * Thanks to distinctUntilChanged, this acts only when mayRun or the connection list changes,
     * not on every state update.
     */
    private suspend fun reconcileSyncEngines() {
        // the screen LOGIN overrules the desired app state
        state.map {
            // Engines keep running while offline.
            val mayRun = it.actualAppState in listOf(AppState.ONLINE_LOGGED_IN, AppState.OFFLINE) &&
                    it.desiredAppState != AppState.SHUTDOWN && it.activeScreen != ActiveScreen.LOGIN
            mayRun to it.syncConnections.map { sc -> sc.syncConnection }
        }.distinctUntilChanged().collect { (mayRun, syncCons) ->
            val engines = appContext.syncEngineManager
            for ((id, engine) in engines.list()) {
                // When engines may not run, all are stopped; otherwise only those whose connection
                // is gone.
                if (!mayRun || syncCons.none { it.id == id }) {
                    engine.setEnabled(false)
                }
            }
            if (mayRun) {
                for (sc in syncCons) {
                    try {
                        // A disabled connection still gets an engine, but a stopped one.
                        engines.getOrCreate(sc).setEnabled(sc.enabled)
                    } catch (e: Exception) {
                        // e.g. the local folder is gone; the other connections keep syncing
                        log.error("Failed to start sync connection ${sc.id}", e)
                        StoreSyncEventAction(SyncEngineEvent(SyncEngineAction.ERROR, e.message), sc.id, scope).execute(appContext, dispatcher::updateState)
                    }
                }
            }
        }
    }

    private suspend fun runTrayIcon() {
        try {
            // The callbacks open the fitting management screen or request a shutdown.
            val control = TrayIconControl(scope, { dispatcher.setActiveScreen(managementScreen(state.value)) }, { dispatcher.requestShutdown() })
            trayIconControl = control
            // The tray icon gets clientStatus as its status source.
            control.runControlLoop(::clientStatus)
        } catch (e: Exception) {
            log.error("Tray icon failed, showing the window instead", e)
            // without a tray icon the app cannot run in the background
            dispatcher.updateState("Tray icon failed") { it.copy(trayIconWorking = false, activeScreen = managementScreen(it)) }
        }
    }

    /**
     * For example, logged in with no connections gives ADD_SYNC_CON, while offline with none gives
     * LIST_SYNC_CONS.
     */
    private fun managementScreen(s: WorldState): ActiveScreen = when {
        s.actualAppState == AppState.LOGIN_NEEDED -> ActiveScreen.LOGIN
        s.actualAppState == AppState.ONLINE_LOGGED_IN && s.syncConnections.isEmpty() -> ActiveScreen.ADD_SYNC_CON
        else -> ActiveScreen.LIST_SYNC_CONS
    }

    /**
     * OFF unless online and logged in; WORKING while any enabled connection's engine is not idle.
     */
    private fun clientStatus(): ClientStatus {
        val s = state.value
        if (s.actualAppState != AppState.ONLINE_LOGGED_IN) {
            return ClientStatus.OFF
        }
        // stopped engines keep their last state, so only the enabled connections count
        val enabledIds = s.syncConnections.filter { it.syncConnection.enabled }.map { it.syncConnection.id }
        val working = appContext.syncEngineManager.list().any { (id, engine) -> id in enabledIds && !engine.isIdle() }
        return if (working) ClientStatus.WORKING else ClientStatus.READY
    }
}
