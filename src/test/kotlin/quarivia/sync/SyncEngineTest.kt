/*
 * Runs sync engines against the test backend and checks what ends up locally and in the space.
 * client() makes a logged-in context with a connection from a new temp folder. Engines start
 * either as the command line does (runEngine) or through the context's SyncEngineManager
 * (guiEngine). Tests change files on one side and poll with waitFor until the other side matches.
 * Every context and engine is recorded, so stop() disables all engines and then closes all
 * contexts after each test. A few tests use LocalWatch, RdsFileStateStore or the content backend
 * directly.
 */
package quarivia.sync

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.runBlocking
import quarivia.context.AppContext
import quarivia.context.TestableCloudAppContext
import quarivia.core.jvm.rpc.client.SpyRpcClient
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.core.space.content.SpaceContentBackend
import quarivia.core.space.frontend.metadata.assembly.FileAttributes
import quarivia.core.space.model.SpaceLimits
import quarivia.sync.filestate.RdsFileStateStore
import quarivia.sync.filter.PathFilterEngine
import quarivia.sync.filter.SelectionParser
import quarivia.sync.io.SpaceTransactionFileOps
import quarivia.sync.localwatch.LocalWatch
import quarivia.sync.syncconnection.SyncConnection
import quarivia.sync.syncconnection.SyncConnectionManager
import quarivia.testutil.TestBackend
import quarivia.testutil.cli

/** Continuous sync against the in-process stand-in, through SyncEngine as RunCommand and SyncEngineManager create it */
class SyncEngineTest {
    /**
     * Everything a test creates that stop() must shut down.
     */
    private val contexts = mutableListOf<AppContext>()
    private val engines = mutableListOf<SyncEngine>()

    @AfterTest
    fun stop() = runBlocking {
        engines.forEach { it.setEnabled(false) }
        contexts.forEach { it.close() }
    }

    /** A data folder logged in as [email], with a sync connection (default selection) from a new folder to [spaceId] or a new encrypted space */
    private class Client(val ctx: AppContext, val sc: SyncConnection) {
        fun local(path: String): Path = sc.localDir.resolve(path)
        /**
         * Null for a missing file, which tests use to see local deletions.
         */
        fun text(path: String): String? = local(path).takeIf { it.exists() }?.readText()
        /**
         * Creates missing parent folders first, so nested paths such as sub/deep/b.txt work.
         */
        fun write(path: String, text: String) = local(path).also { it.parent.createDirectories() }.writeText(text)
    }

    /**
     * The context is registered before login, so stop() closes it even if login or creating the
     * connection fails. Without spaceId a new encrypted, versioned space is made; passing one
     * gives a second client on the same space.
     */
    private fun client(email: String = TestBackend.newUser(), spaceId: Int? = null, ctx: AppContext = TestBackend.createAppContext()): Client {
        contexts += ctx
        TestBackend.login(ctx, email)
        return Client(ctx, runBlocking {
            val id = spaceId ?: ctx.spaceFrontendService.createSpace(encrypted = true, versioned = true).id
            ctx.syncConnectionManager.createSyncConnection(Files.createTempDirectory("sync"), "", SyncConnectionManager.defaultSyncSelection, id)
        })
    }

    /** Started as `quarivia run` starts it (limits of the session's plan) */
    private fun runEngine(c: Client, limits: SpaceLimits? = null) = start(SyncEngine(
        c.ctx.db,
        spaceFrontendService = c.ctx.spaceFrontendService,
        syncConnection = c.sc,
        limits = limits ?: runBlocking { c.ctx.sessionStore.getSession().limits.space },
    ))

    /** Started as the GUI starts it */
    private fun guiEngine(c: Client) = start(c.ctx.syncEngineManager.getOrCreate(c.sc))

    /**
     * The engine is registered before it is enabled, so stop() disables it even if enabling
     * throws.
     */
    private fun start(engine: SyncEngine) = engine.also { engines += it; runBlocking { it.setEnabled(true) } }

    /** Content of the file at [path] in the space, null if there is none; [backend] gives it as stored */
    private fun remote(c: Client, path: String, backend: SpaceContentBackend = c.ctx.spaceContentBackend): String? = runBlocking {
        // Each call starts a new transaction in the connection's space and returns null when no
        // file exists at the path.
        val file = c.ctx.spaceFrontendService.startTransaction(c.sc.spaceId).findFileByPathOrNull(path) ?: return@runBlocking null
        // The chunks are concatenated before the UTF-8 decode, so a character split between chunks
        // stays whole.
        backend.downloadContent(c.sc.spaceId, file).fold(ByteArray(0)) { all, chunk -> all + chunk }.decodeToString()
    }

    /** Changes the space the way another client does, [text] null deletes */
    private fun changeRemote(c: Client, path: String, text: String?) = runBlocking {
        // The change is made through a transaction of the client's own context, so the local
        // folder is not touched.
        val tx = c.ctx.spaceFrontendService.startTransaction(c.sc.spaceId)
        if (text == null) tx.deleteFile(path)
        else with(SpaceTransactionFileOps) { tx.uploadFile(Files.createTempFile("remote", "").also { it.writeText(text) }, path) }
    }

    /**
     * Polls every 150 ms for up to 20 seconds and fails with the name of what was awaited. A
     * condition that is already true returns without sleeping.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(150)
        }
    }

    @Test
    fun `files created or changed locally, in new folders too, are uploaded encrypted and show in data list`() {
        val a = client()
        runEngine(a)
        a.write("a.txt", "first version")
        waitFor("upload") { remote(a, "a.txt") == "first version" }
        a.write("a.txt", "second, longer version")
        a.write("sub/deep/b.txt", "in a new folder")
        waitFor("change and new folder") { remote(a, "a.txt") == "second, longer version" && remote(a, "sub/deep/b.txt") == "in a new folder" }

        // The CLI listing of the nested folder must show the uploaded file.
        assertContains(cli(a.ctx, "data", "list", "sub/deep").ok(), "b.txt")
        // the backend holds neither names nor content in the clear
        val stored = runBlocking { a.ctx.persistingSpaceBackend.loadMetadataByCommit(LoadMetadataByCommitRequest(a.sc.spaceId, 0)) }
        // The persisting backend returns the metadata as stored: every file payload is marked
        // encrypted and no name contains .txt.
        assertTrue(stored.files.all { it.payload.encrypted && !it.payload.name.decodeToString().contains(".txt") })
        // The persisting content backend gives the stored bytes, which must not contain the plain
        // text.
        assertFalse(remote(a, "a.txt", a.ctx.persistingSpaceContentBackend)!!.contains("longer version"))
    }

    @Test
    fun `a file deleted locally is deleted in the space, a file moved locally is moved there`() {
        val a = client()
        // Both files exist before the GUI engine starts, so its first sync uploads them.
        a.write("gone.txt", "to be deleted")
        a.write("old/name.txt", "to be moved")
        guiEngine(a)
        waitFor("uploads") { remote(a, "gone.txt") != null && remote(a, "old/name.txt") != null }

        a.local("gone.txt").deleteExisting()
        a.local("new").createDirectories()
        a.local("old/name.txt").moveTo(a.local("new/renamed.txt"))
        waitFor("deletion and move") {
            remote(a, "gone.txt") == null && remote(a, "old/name.txt") == null && remote(a, "new/renamed.txt") == "to be moved"
        }
        // The manager's replay cache must hold a MOVED event for this pair of paths, so a deletion
        // followed by a new upload would not pass.
        val moved = SyncEngineEvent(SyncEngineAction.MOVED, "old/name.txt", "new/renamed.txt")
        assertTrue(a.ctx.syncEngineManager.events.replayCache.any { it.syncEngineEvent == moved })
    }

    @Test
    fun `changes and deletions made by another client are downloaded`() {
        val email = TestBackend.newUser()
        val a = client(email)
        val b = client(email, a.sc.spaceId) // a second data folder with its own connection to the same space
        // a runs as the CLI does and b through the manager. After each of b's changes reaches the
        // space, requestSync makes a fetch them.
        val engineA = runEngine(a)
        guiEngine(b)
        b.write("from-b.txt", "made by b")
        b.write("sub/other.txt", "v1")
        waitFor("b's uploads") { remote(b, "from-b.txt") != null && remote(b, "sub/other.txt") != null }
        engineA.requestSync()
        waitFor("download") { a.text("from-b.txt") == "made by b" && a.text("sub/other.txt") == "v1" }

        b.local("from-b.txt").deleteExisting()
        b.write("sub/other.txt", "v2 from b")
        waitFor("b's deletion and change") { remote(b, "from-b.txt") == null && remote(b, "sub/other.txt") == "v2 from b" }
        engineA.requestSync()
        waitFor("deletion and change downloaded") { a.text("from-b.txt") == null && a.text("sub/other.txt") == "v2 from b" }
    }

    @Test
    fun `a file changed on both sides takes the remote version and keeps the local one as a backup`() {
        val a = client()
        a.write("both.txt", "original")
        val first = runEngine(a)
        waitFor("upload") { remote(a, "both.txt") == "original" }
        // With the first engine stopped, both sides change without a sync in between, which makes
        // the conflict.
        runBlocking { first.setEnabled(false) }

        a.write("both.txt", "changed locally")
        changeRemote(a, "both.txt", "changed remotely, too")
        runEngine(a)
        waitFor("remote version and backup") {
            // The glob matches the backup name whatever its time part is; exactly one backup must
            // appear.
            a.text("both.txt") == "changed remotely, too" && a.sc.localDir.listDirectoryEntries("both (backup from *).txt").size == 1
        }
        // The backup keeps the local text while the space keeps the remote version, so the local
        // change was not uploaded over it.
        assertEquals("changed locally", a.sc.localDir.listDirectoryEntries("both (backup from *).txt").single().readText())
        assertEquals("changed remotely, too", remote(a, "both.txt"))
    }

    @Test
    fun `the default selection skips dot files and nested tmp files`() {
        val a = client()
        // Dot files and dot folders at any depth, and tmp files below the root, are skipped;
        // root.tmp at the root is kept. The wait for the kept files comes first, so the nulls do
        // not just reflect a sync still in progress.
        val skipped = listOf(".hidden", ".git/config", "sub/.cache", "sub/skip.tmp")
        (skipped + listOf("sub/keep.txt", "root.tmp")).forEach { a.write(it, it) }
        guiEngine(a)
        waitFor("selected files") { remote(a, "sub/keep.txt") != null && remote(a, "root.tmp") != null }
        assertEquals(listOf(null, null, null, null), skipped.map { remote(a, it) })
    }

    @Test
    fun `a file over the space's size limit is not uploaded`() {
        val a = client()
        a.write("small.txt", "12345")
        a.write("big.txt", "x".repeat(100))
        // With a limit of 10, the 5-byte small.txt is uploaded and the 100-byte big.txt is not.
        // Waiting for the small file shows the engine has synced before the null check.
        runEngine(a, SpaceLimits(10, true))
        waitFor("small file") { remote(a, "small.txt") != null }
        assertNull(remote(a, "big.txt"))
    }

    @Test
    fun `while the backend is unreachable the engine backs off, and resumes when it is back`() {
        val dataDir = Files.createTempDirectory("quarivia-test")
        dataDir.resolve("application.properties").writeText("backend_api_endpoint=${TestBackend.backend.apiEndpoint}\n")
        val ctx = TestableCloudAppContext.create(dataDir)
        // The properties file points the testable context at the test backend, and its
        // SpyRpcClient's online flag simulates the outage.
        val spy = TestableCloudAppContext::class.java.getDeclaredMethod("getRpcClient") // protected
            .apply { isAccessible = true }.invoke(ctx) as SpyRpcClient
        val a = client(ctx = ctx)
        val engine = guiEngine(a)
        a.write("before.txt", "online")
        waitFor("upload") { remote(a, "before.txt") != null }

        spy.online = false
        a.write("during.txt", "written while offline")
        // Counts the ERROR events kept in the manager's replay cache.
        val errors = { ctx.syncEngineManager.events.replayCache.count { it.syncEngineEvent.action == SyncEngineAction.ERROR } }
        waitFor("error") { errors() > 0 }
        // After the first error, no new ERROR event may appear within the next 1.5 s, so the
        // engine waits instead of retrying at once. It also does not report idle while the change
        // is pending.
        Thread.sleep(1000)
        val count = errors()
        Thread.sleep(1500)
        assertEquals(count, errors(), "no retry within the backoff")
        assertFalse(engine.isIdle())

        spy.online = true
        engine.requestSync() // as the next local change does; else the backoff ends after 30 s
        waitFor("upload after the outage") { remote(a, "during.txt") == "written while offline" }
    }

    @Test
    fun `after sync reset the next run downloads what is missing locally and uploads what was deleted remotely`() {
        val a = client()
        a.write("missing-locally.txt", "deleted locally")
        a.write("missing-remotely.txt", "deleted remotely")
        val first = runEngine(a)
        waitFor("uploads") { remote(a, "missing-locally.txt") != null && remote(a, "missing-remotely.txt") != null }
        runBlocking { first.setEnabled(false) }

        a.local("missing-locally.txt").deleteExisting()
        changeRemote(a, "missing-remotely.txt", null)
        // After sync reset, the next run restores each missing file from the other side instead of
        // syncing the deletions.
        cli(a.ctx, "sync", "reset", "-l", a.sc.localDir.toString()).ok()
        runEngine(a)
        waitFor("download and upload") {
            a.text("missing-locally.txt") == "deleted locally" && remote(a, "missing-remotely.txt") == "deleted remotely"
        }
    }

    @Test
    fun `the local watch reports changes again after an overflow of events`() {
        val ctx = TestBackend.createAppContext().also { contexts += it }
        val dir = Files.createTempDirectory("watch")
        val watch = LocalWatch(dir, RdsFileStateStore(ctx.db, 1), "overflow",
            PathFilterEngine(SelectionParser.parseSelection(SyncConnectionManager.defaultSyncSelection)), Long.MAX_VALUE)
        val changed = ConcurrentLinkedQueue<String>()
        // handling signals that the first batch is being handled; release holds the handler there
        // while the flood of files is written.
        val (handling, release) = CountDownLatch(1) to CountDownLatch(1)
        watch.start { changes ->
            handling.countDown()
            release.await() // a slow first sync, while events pile up
            changes.forEach { changed += it.path }
        }
        try {
            dir.resolve("first.txt").writeText("1")
            assertTrue(handling.await(20, TimeUnit.SECONDS))
            // 600 files are written while the handler is blocked, to overflow the watch's events.
            // The last of them must then be reported, through the full scan.
            repeat(600) { dir.resolve("f$it.txt").writeText("$it") }
            Thread.sleep(1000)
            release.countDown()
            waitFor("full scan after the overflow") { "f599.txt" in changed }
            // A later change checks that watching goes on after the rescan.
            dir.resolve("late.txt").writeText("late")
            waitFor("change after the overflow") { "late.txt" in changed }
        } finally {
            // Counted down again here, so a failed assertion does not leave the handler blocked
            // while stop() runs.
            release.countDown()
            watch.stop()
        }
    }

    @Test
    fun `a deep lookup of the root folder finds the file states of every folder`() {
        val store = RdsFileStateStore(TestBackend.createAppContext().also { contexts += it }.db, 1)
        val paths = listOf("top.txt", "sub/a.txt", "sub/deep/b.txt")
        // Three files at depths 0, 1 and 2; a deep lookup from the root ('' with true) must return
        // all of them, not only top.txt.
        paths.forEach { store.insertOrUpdate(it, "hash", "content", FileAttributes(1, 1, false, true)) }
        assertEquals(paths.toSet(), store.findFilesByDirectory("", true).map { it.toPath() }.toSet())
    }

    @Test
    fun `content checks leave no S3 client threads behind`() {
        val a = client()
        // Asks about content that was never uploaded, so each check returns false.
        val check = { runBlocking { a.ctx.persistingSpaceContentBackend.isContentUploaded(a.sc.spaceId, null, "none") } }
        // Counts live threads whose names start with sdk-async-response, as those of the S3
        // client's async responses do.
        val sdkThreads = { Thread.getAllStackTraces().keys.count { it.name.startsWith("sdk-async-response") } }
        // A first check runs before the baseline is taken. After 12 more checks and the wait,
        // fewer than 4 extra such threads may remain.
        check()
        val before = sdkThreads()
        repeat(12) { assertFalse(check()) }
        Thread.sleep(2000) // the threads of a closed client end at once, those of an open one after 10 s idle
        assertTrue(sdkThreads() - before < 4, "${sdkThreads() - before} more threads")
    }

    @Test
    fun `run without sync connections prints its hint`() {
        val ctx = TestBackend.createAppContext().also { contexts += it }
        TestBackend.login(ctx, TestBackend.newUser())
        // With no connections stored, the run command ends with this hint.
        assertContains(cli(ctx, "run").ok(), "No sync connections exist - there is nothing to do. Please call 'quarivia sync add'")
    }
}
