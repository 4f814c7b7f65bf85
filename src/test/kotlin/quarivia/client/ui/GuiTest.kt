/*
 * Drives the desktop client's WorldController and its RootScreen content in an offscreen Compose
 * UI test, each test against a backend from TestBackend. World builds a controller on its own
 * coroutine scope and reaches its private state flow, dispatcher and suspend steps by reflection.
 * It also starts the sync-event and API-state collectors and the engine reconciliation itself.
 * gui() wraps a World in use(), renders RootScreen from the controller's state flow and then runs
 * the test body. Every test first runs startSession, then checks results both on screen and
 * through World.state, the stored connections and the running engines.
 */
package quarivia.client.ui

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import quarivia.client.ui.action.AddSyncConAction
import quarivia.client.ui.action.StoreSyncEventAction
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.AppState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.view.RootScreen
import quarivia.client.util.ClientInitUtil
import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.context.TestableCloudAppContext
import quarivia.core.jvm.rpc.client.SpyRpcClient
import quarivia.sync.SyncEngine
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionManager
import quarivia.testutil.TestBackend

/**
 * The GUI jobs through WorldController (its state, dispatcher and steps, reached by reflection: run() needs a display)
 * and the window content it shows (RootScreen), rendered offscreen. The tray icon and the folder dialog need a display.
 */
@OptIn(ExperimentalTestApi::class)
class GuiTest {

    /**
     * Holds one WorldController for a test. close() disables every engine, cancels the scope and
     * closes the context. gui() nests runComposeUiTest inside use(), so the World outlives the
     * rendered content.
     */
    private class World(val ctx: AppContext) : AutoCloseable {
        /**
         * SupervisorJob keeps a failing collector or step from cancelling its siblings, and
         * Dispatchers.Default runs them off the test thread.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        private val controller = WorldController(ctx, scope)
        /**
         * Both are read once, at construction, by taking the private fields' values, so they are
         * the very flow and dispatcher that the controller and the screen use.
         */
        val state = field<MutableStateFlow<WorldState>>("state")
        val dispatcher = field<Dispatcher>("dispatcher")

        init { // what run() starts besides the window and the tray icon
            // UNDISPATCHED runs the coroutine up to its first suspension before launch returns, so
            // the collector is subscribed by the end of init.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Each engine event becomes a StoreSyncEventAction whose result is applied through
                // the dispatcher's updateState; this is the path by which the overview shows live
                // status.
                ctx.syncEngineManager.events.collect { StoreSyncEventAction(it.syncEngineEvent, it.syncConId, scope).execute(ctx, dispatcher::updateState) }
            }
            // call() passes the event as the single argument of the private onApiStateChange.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { ctx.apiStateEventBus.collect { call("onApiStateChange", it) } }
            // Launched with the default start, so it is only scheduled on Dispatchers.Default and
            // may run after init returns.
            scope.launch { step("reconcileSyncEngines") }
        }

        /**
         * Looks only at fields declared on WorldController itself and casts unchecked, so a wrong
         * name throws NoSuchFieldException when the World is built.
         */
        @Suppress("UNCHECKED_CAST")
        private fun <T> field(name: String) = WorldController::class.java.getDeclaredField(name).also { it.isAccessible = true }.get(controller) as T

        /**
         * single() requires exactly one declared method with this name, so an overloaded or
         * missing name throws. The arguments are passed unchanged, which for a suspend method must
         * include the continuation.
         */
        private fun call(name: String, vararg args: Any?) =
            WorldController::class.java.declaredMethods.single { it.name == name }.also { it.isAccessible = true }.invoke(controller, *args)

        /**
         * On the JVM a suspend function takes its continuation as an extra last parameter, so this
         * passes the current one as the only argument. If the step suspends, it returns the
         * COROUTINE_SUSPENDED marker and this call suspends too; otherwise its value is returned
         * at once. Only suspend steps with no other parameters fit.
         */
        suspend fun step(name: String): Any? = suspendCoroutineUninterceptedOrReturn { call(name, it) }

        // as run() does: the job is the loadJob that keeps onApiStateChange from loading twice
        fun startSession() = scope.launch { step("startSession") }.also { job ->
            WorldController::class.java.getDeclaredField("loadJob").also { it.isAccessible = true }.set(controller, job)
        }

        /**
         * Dispatches to the first space of the loaded account, so the session must already have
         * loaded the spaces. runBlocking lets a failing action surface in the test, which the
         * invalid-folder test relies on.
         */
        fun addConnection(dir: Path, spaceDir: String = "", selection: String = SyncConnectionManager.defaultSyncSelection) = runBlocking {
            dispatcher.dispatch(AddSyncConAction(dir, spaceDir, selection, state.value.account.spaces.first().id))
        }

        /**
         * Reads from the connection manager rather than from screen state, so tests check what was
         * stored.
         */
        fun stored(): List<SyncConnection> = runBlocking { ctx.syncConnectionManager.listAndCheckSyncConnections() }

        /**
         * True only if the manager lists an engine with this id and its private isEnabled returns
         * true; a listed but disabled engine counts as not running.
         */
        fun engineRunning(id: Int) = ctx.syncEngineManager.list().any { (engineId, engine) ->
            engineId == id && SyncEngine::class.java.getDeclaredMethod("isEnabled").also { it.isAccessible = true }.invoke(engine) == true
        }

        override fun close() {
            // Engines are disabled before the scope is cancelled and the context closed, so their
            // work ends while the context is still open.
            runBlocking { ctx.syncEngineManager.list().forEach { it.second.setEnabled(false) } }
            scope.cancel()
            ctx.close()
        }
    }

    // RootScreen only hands the window to the folder dialog; a real one cannot be made headless
    private val noWindow = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").also { it.isAccessible = true }
        .let { (it.get(null) as sun.misc.Unsafe).allocateInstance(ComposeWindow::class.java) as ComposeWindow }

    /**
     * use() closes the World after runComposeUiTest returns, even when the test body throws.
     */
    private fun gui(ctx: AppContext, test: ComposeUiTest.(World) -> Unit) = World(ctx).use { w ->
        runComposeUiTest {
            setContent {
                // collectAsState starts from the flow's current value and recomposes RootScreen on
                // every new WorldState.
                val s by w.state.collectAsState()
                MaterialTheme { RootScreen(w.dispatcher, s, noWindow) }
            }
            // The body runs inside the Compose test scope, so it can use the node finders and the
            // World together.
            test(w)
        }
    }

    /**
     * Polls for up to 20 seconds until matching nodes exist (present) or none remain (absent).
     * With substring, a node whose text merely contains the argument matches. On timeout, the
     * message names the text and the expected presence.
     */
    private fun ComposeUiTest.waitFor(text: String, substring: Boolean = false, present: Boolean = true) =
        waitUntil("'$text' shown: $present", 20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() == present }

    private fun ComposeUiTest.startSession(w: World) {
        // Joins the session job on the test thread, then waits for Compose to settle so the screen
        // for the loaded state is rendered before any assertion.
        runBlocking { w.startSession().join() }
        waitForIdle()
    }

    /**
     * Each file holds size bytes counting up from 0 and wrapping through the byte range; for
     * example, size 3 gives 0, 1, 2. With no pairs the result is an empty directory.
     */
    private fun folder(vararg files: Pair<String, Int>): Path =
        Files.createTempDirectory("quarivia-gui").also { dir -> files.forEach { (name, size) -> Files.write(dir.resolve(name), ByteArray(size) { it.toByte() }) } }

    /**
     * A context already logged in as a new user.
     */
    private fun loggedIn() = TestBackend.createLoggedInAppContext(TestBackend.newUser())

    @Test
    fun `login - a wrong password shows the error, the right one loads the spaces and shows the add screen, or the overview`() =
        gui(TestBackend.createAppContext()) { w ->
            val email = TestBackend.newUser()
            startSession(w)
            // A context without a login ends the session step in LOGIN_NEEDED, before the form is
            // used.
            assertEquals(AppState.LOGIN_NEEDED, w.state.value.actualAppState)
            // performTextReplacement overwrites the fields, so the second call replaces the wrong
            // password. The matcher needs both the text and a click action, so only a clickable
            // Login node is pressed.
            fun login(password: String) {
                onNodeWithText("Email address").performTextReplacement(email)
                onNodeWithText("Password").performTextReplacement(password)
                onNode(hasText("Login") and hasClickAction()).performClick()
            }
            login("wrong")
            waitFor("Login failed", substring = true)

            login(TestBackend.PASSWORD)
            // A new account has no connection, so a successful login lands on the add screen.
            waitFor("Add sync connection")
            // The login created exactly one space.
            assertEquals(1, runBlocking { w.ctx.spaceFrontendService.listSpaces() }.size) // the first space was created
            assertEquals(AppState.ONLINE_LOGGED_IN, w.state.value.actualAppState)

            // Once a connection exists, logging in again from the login screen leads to the
            // overview instead.
            w.addConnection(folder())
            w.dispatcher.setActiveScreen(ActiveScreen.LOGIN)
            login(TestBackend.PASSWORD)
            waitFor("Overview")
        }

    @Test
    fun `a stored login resumes the session without the login screen`() {
        val dir = Files.createTempDirectory("quarivia-gui")
        // The first context only stores the login in dir and is closed. A new CloudAppContext on
        // the same folder then has to resume from that stored login.
        TestBackend.createAppContext(dir).use { TestBackend.login(it, TestBackend.newUser()) }
        gui(CloudAppContext(AppDataFolder(dir))) { w ->
            startSession(w)
            waitFor("Add sync connection")
            assertEquals(AppState.ONLINE_LOGGED_IN, w.state.value.actualAppState)
        }
    }

    @Test
    fun `add screen - Create adds the connection and starts its engine, an invalid folder fails, Cancel goes back`() = gui(loggedIn()) { w ->
        startSession(w)
        waitFor("Add sync connection")
        onNodeWithText("Create").assertIsNotEnabled() // until a folder is chosen
        onNodeWithText("Cancel").assertDoesNotExist() // no connection to go back to

        // A regular file rather than a folder, which the add action refuses with
        // IllegalArgumentException.
        val file = Files.createTempFile("quarivia-gui", ".txt")
        val e = assertFailsWith<IllegalArgumentException> { w.addConnection(file) } // what the screen shows
        assertContains(e.message!!, "is not a directory")

        val dir = folder("a.txt" to 10)
        // The remote path 'docs' and the selection '+**' are given explicitly; the overview test
        // reads them back as text.
        w.addConnection(dir, "docs", "+**")
        // The overview lists the connection under its local path.
        waitFor(dir.toString())
        assertEquals(listOf(dir), w.stored().map { it.localDir })
        // The engine starts asynchronously, so this polls; single() also asserts that exactly one
        // connection was stored.
        waitUntil("engine started", 10_000) { w.engineRunning(w.stored().single().id) }

        // With a connection present, Cancel now exists on the add screen and leads back to the
        // overview.
        onNodeWithText("Add connection").performClick()
        waitFor("Add sync connection")
        onNodeWithText("Cancel").performClick()
        waitFor("Overview")
    }

    @Test
    fun `overview - live status, remote path and selection, the switch and delete`() = gui(loggedIn()) { w ->
        startSession(w)
        // A 4,000,000-byte file, so that an uploading status for it is shown before the engine
        // reports Idle.
        val dir = folder("big.bin" to 4_000_000)
        w.addConnection(dir, "docs", "+**")
        val id = w.stored().single().id
        waitFor(dir.toString())
        onNodeWithText("Remote path: docs").assertExists()
        onNodeWithText("Selection: +**").assertExists()
        waitFor("Uploading big.bin")
        waitFor("Idle")

        // The connection's switch is the only toggleable node. Turning it off shows Disabled,
        // stops the engine and stores enabled = false; turning it on reverses all three.
        onNode(isToggleable()).performClick()
        waitFor("Disabled")
        waitUntil("engine stopped", 10_000) { !w.engineRunning(id) }
        assertFalse(w.stored().single().enabled)
        onNode(isToggleable()).performClick()
        waitUntil("engine started", 10_000) { w.engineRunning(id) }
        assertTrue(w.stored().single().enabled)

        // Delete asks first. The keep button closes the dialog and deletes nothing; confirming
        // removes the connection from the screen, the store and the running engines.
        onNodeWithContentDescription("Delete sync connection").performClick()
        onNodeWithText("No, I'll keep it").performClick()
        waitFor("Are you sure?", present = false)
        onNodeWithContentDescription("Delete sync connection").performClick()
        onNodeWithText("Delete").performClick()
        waitFor(dir.toString(), present = false)
        assertEquals(emptyList(), w.stored())
        assertFalse(w.engineRunning(id))
    }

    @Test
    fun `overview - the drawer shows the version lines, Shutdown asks and then shuts down`() = gui(loggedIn()) { w ->
        startSession(w)
        w.addConnection(folder())
        val id = w.stored().single().id
        waitUntil("engine started", 10_000) { w.engineRunning(id) }

        onNodeWithContentDescription("Menu").performClick()
        // Every line of ClientInitUtil.clientInfos must appear in the drawer, each one awaited
        // separately.
        ClientInitUtil.clientInfos.forEach { waitFor(it) }
        onNodeWithText("Shutdown").performClick()
        onNodeWithText("No, not now").performClick()
        waitFor("Are you sure you want to shutdown the app?", present = false)
        // Declining leaves the desired state unchanged.
        assertEquals(AppState.ONLINE_LOGGED_IN, w.state.value.desiredAppState)

        onNodeWithText("Shutdown").performClick()
        waitFor("Are you sure you want to shutdown the app?")
        onAllNodesWithText("Shutdown")[1].performClick() // the dialog's
        // Confirming sets desiredAppState to SHUTDOWN and stops the engine; both are awaited
        // together, and the active screen then becomes NONE.
        waitUntil("shutdown", 10_000) { w.state.value.desiredAppState == AppState.SHUTDOWN && !w.engineRunning(id) }
        assertEquals(ActiveScreen.NONE, w.state.value.activeScreen)
    }

    @Test
    fun `overview - offline notice while the backend is unreachable, tray warning without a system tray`() {
        val dataDir = Files.createTempDirectory("quarivia-gui")
        // The properties file points the testable context at the test backend's endpoint. Its
        // protected getRpcClient returns the SpyRpcClient, fetched by reflection so the test can
        // switch it off.
        Files.writeString(dataDir.resolve("application.properties"), "backend_api_endpoint=${TestBackend.backend.apiEndpoint}\n")
        val ctx = TestableCloudAppContext.create(dataDir).also { TestBackend.login(it, TestBackend.newUser()) }
        val rpc = TestableCloudAppContext::class.java.getDeclaredMethod("getRpcClient").also { it.isAccessible = true }.invoke(ctx) as SpyRpcClient
        gui(ctx) { w ->
            startSession(w)
            val dir = folder("a.txt" to 10)
            w.addConnection(dir)
            // runTrayIcon is launched on the World scope, so the step runs alongside the test, and
            // its warning reaches the screen.
            w.scope.launch { w.step("runTrayIcon") } // headless: there is no system tray
            waitFor("The tray icon is not working", substring = true)

            // With online false, the spy makes RPC calls fail the way an unreachable backend
            // would.
            rpc.online = false
            Files.writeString(dir.resolve("b.txt"), "b") // the engine's next sync meets the outage
            waitFor("Offline", substring = true)
            // While the notice is shown, the overview hides Add connection.
            onNodeWithText("Add connection").assertDoesNotExist()

            // Back online, another local change gives the engine a call that succeeds. The notice
            // then disappears and the actual state returns to ONLINE_LOGGED_IN.
            rpc.online = true
            Files.writeString(dir.resolve("c.txt"), "c")
            waitFor("Offline", substring = true, present = false)
            assertEquals(AppState.ONLINE_LOGGED_IN, w.state.value.actualAppState)
        }
    }
}
