/*
 * End-to-end tests of the command-line client against a test backend. Each test builds app
 * contexts, usually logs in a fresh user, and runs commands through the cli helper. It then checks
 * the printed output and exit codes, plus the resulting state in the backend, the data folder and
 * the local file system. Some tests use a second context for the same user or data folder, to show
 * that keys, sessions and data carry over between clients. Where ok() is called, its result is the
 * output text that the assertions search.
 */
package quarivia.client.cli

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import quarivia.context.AppContext
import quarivia.core.space.backend.api.LoadMetadataByCommitRequest
import quarivia.sync.io.SpaceTransactionFileOps
import quarivia.testutil.TestBackend
import quarivia.testutil.cli

class CliTest {

    /**
     * Each call makes a new context and a newly created user, so tests do not see each other's
     * spaces.
     */
    private fun loggedIn(): AppContext = TestBackend.createAppContext().also { TestBackend.login(it, TestBackend.newUser()) }

    /**
     * Returns space IDs in the order listSpaces gives them; callers that destructure the list rely
     * on that order.
     */
    private fun spaceIds(appContext: AppContext) = runBlocking { appContext.spaceFrontendService.listSpaces().map { it.id } }

    @Test
    fun `version and usage`() {
        val appContext = TestBackend.createAppContext()
        // The first printed line must be the build description and the second the user agent; only
        // their prefixes are checked.
        val version = cli(appContext, "--version").ok().lines()
        assertTrue(version[0].startsWith("Build: 3.27 ("), version[0])
        assertTrue(version[1].startsWith("User agent: JVM; "), version[1])
        assertContains(cli(appContext, "--help").out, "Usage: quarivia")
        // A command group given without a subcommand prints its own usage text.
        assertContains(cli(appContext, "sync").out, "Usage: sync")
    }

    @Test
    fun `login asks again on mistakes, stores the credentials and later commands resume the session`() {
        val email = TestBackend.newUser()
        val dataDir = Files.createTempDirectory("quarivia-test")
        // The context is closed after login, so the next context on the same data folder starts
        // only from what was written there.
        val login = TestBackend.createAppContext(dataDir).use {
            // The input follows the prompts in order. An empty line gives "Input is required",
            // then comes the e-mail and a wrong password that fails with UnauthenticatedException.
            // Next, an empty line accepts the e-mail offered as the default, and the right
            // password completes the login.
            cli(it, "login", input = "\n$email\nwrong\n\n${TestBackend.PASSWORD}\n").ok()
        }
        assertContains(login, "Input is required")
        assertContains(login, "Failed. quarivia.core.util.error.UnauthenticatedException")
        assertContains(login, "Email address [$email]: ")
        assertContains(login, "Logged in successfully!")

        // a new process on the same data folder
        assertContains(cli(TestBackend.createAppContext(dataDir), "space", "list").ok(), "No spaces exist.")

        // the key of the stored login is not beside it in the properties; one kept there by earlier versions moves out
        val (properties, seed) = dataDir.resolve("application.properties") to dataDir.resolve("key/seed")
        assertFalse("seed=" in properties.readText())
        // This rebuilds the older layout by appending the seed to the properties and deleting the
        // seed file, so the next run must resume from that layout.
        properties.writeText(properties.readText() + "seed=${seed.readText()}\n")
        seed.deleteExisting()
        assertContains(cli(TestBackend.createAppContext(dataDir), "space", "list").ok(), "No spaces exist.")
        assertFalse("seed=" in properties.readText())
        assertTrue(seed.exists())
    }

    @Test
    fun `space add keeps an encrypted space's key and metadata from the backend, space list shows both kinds`() {
        val email = TestBackend.newUser()
        val appContext = TestBackend.createAppContext().also { TestBackend.login(it, email) }
        // The first space uses the defaults, which the backend checks below show to be encrypted
        // and versioned; the second turns both off.
        cli(appContext, "space", "add").ok()
        cli(appContext, "space", "add", "--encrypted=false", "--versioned=false").ok()
        // Destructuring assumes listSpaces returns the spaces in creation order.
        val (encrypted, plain) = spaceIds(appContext)
        val list = cli(appContext, "space", "list").out
        // The encrypted space's entry must show commitId 0 and a rootDirectoryHash line directly
        // after its ID.
        assertContains(list, "Space ID: $encrypted\n  commitId: 0\n  rootDirectoryHash: ")
        assertContains(list, "Space ID: $plain\n")

        runBlocking {
            // what the backend holds, read without the decrypting layer
            suspend fun raw(id: Int) = appContext.persistingSpaceBackend.loadMetadataByCommit(LoadMetadataByCommitRequest(id, 0))
            assertTrue(raw(encrypted).directories.single().payload.encrypted)
            assertFalse(raw(plain).directories.single().payload.encrypted)
            assertTrue(raw(encrypted).space.versioned)
            assertFalse(raw(plain).space.versioned)
        }
        // another client of the user gets the key from the key store, unwraps it and reads the space
        val other = TestBackend.createAppContext().also { TestBackend.login(it, email) }
        // The second client creates the remote folder docs in the encrypted space, and the first
        // client's listing must then show it.
        cli(other, "sync", "add", "-l", Files.createTempDirectory("l").toString(), "-r", "docs", "-s", "$encrypted").ok()
        assertContains(cli(appContext, "data", "list", "-s", "$encrypted").out, "  docs")
    }

    @Test
    fun `space clone holds the source's state at the date`() {
        val appContext = loggedIn()
        cli(appContext, "space", "add")
        val source = spaceIds(appContext).single()
        cli(appContext, "sync", "add", "-l", Files.createTempDirectory("a").toString(), "-r", "early")
        // Together with the sleep below, this keeps the clone date strictly between the two sync
        // additions, so clock granularity cannot place it on either side.
        Thread.sleep(20)
        val date = java.time.Instant.now()
        Thread.sleep(20)
        cli(appContext, "sync", "add", "-l", Files.createTempDirectory("b").toString(), "-r", "late")

        // The clone must hold the state as of date, which includes early but not late; the source
        // itself keeps late.
        cli(appContext, "space", "clone", "-s", "$source", "--date", "$date").ok()
        val clone = spaceIds(appContext).single { it != source }
        val listing = cli(appContext, "data", "list", "-s", "$clone").out
        assertContains(listing, "  early")
        assertFalse(listing.contains("  late"), listing)
        assertContains(cli(appContext, "data", "list", "-s", "$source").out, "  late")
    }

    @Test
    fun `sync add, list, modify, reset and remove`() {
        val appContext = loggedIn()
        cli(appContext, "space", "add")
        val local = Files.createTempDirectory("sync").resolve("new")
        // The local folder does not exist yet, and sync add creates it along with the remote path
        // docs/sub.
        cli(appContext, "sync", "add", "-l", "$local", "-r", "docs/sub", "--selection", "+**").ok()
        assertTrue(Files.isDirectory(local))
        // No -s is needed because the user has exactly one space.
        assertContains(cli(appContext, "data", "list", "docs").out, "  sub")

        val id = runBlocking { appContext.syncConnectionManager.list().single().id }
        assertContains(cli(appContext, "sync", "list").out,
            "Sync connection $id:\n$local  <->  space://${spaceIds(appContext).single()}/docs/sub\nSelection: +**\n")

        val moved = Files.createTempDirectory("moved")
        // modify changes both the local path and the selection of the connection picked by its ID.
        cli(appContext, "sync", "modify", "--id", "$id", "--local-path", "$moved", "--selection", "+*.txt").ok()
        assertContains(cli(appContext, "sync", "list").out, "$moved  <->  ")
        assertContains(cli(appContext, "sync", "list").out, "Selection: +*.txt")

        // reset and remove find the connection by its new local path.
        cli(appContext, "sync", "reset", "-l", "$moved").ok()
        cli(appContext, "sync", "remove", "-l", "$moved").ok()
        assertContains(cli(appContext, "sync", "list").out, "No sync connections exist.")
    }

    @Test
    fun `data list shows directories and files, data delete removes them`() {
        val appContext = loggedIn()
        cli(appContext, "space", "add")
        val local = Files.createTempDirectory("data")
        // The file has 2048 bytes, so the listing is expected to show its size as 2K.
        local.resolve("a.txt").writeText("x".repeat(2048))
        runBlocking {
            // Content is written through a space transaction instead of the CLI, so only data list
            // and data delete are under test here.
            val tx = appContext.spaceFrontendService.startTransaction(spaceIds(appContext).single())
            tx.putDirectory("docs/inner")
            with(SpaceTransactionFileOps) { tx.uploadFile(local.resolve("a.txt"), "docs/a.txt") }
        }

        val listing = cli(appContext, "data", "list", "docs").out
        assertContains(listing, "Directory listing of 'docs' (space ")
        // A directory row has its permissions, spaces where a file would show a size, a timestamp
        // ending in Z, and then the name.
        assertTrue(Regex("""drwx {9}\S+Z {2}inner""").containsMatchIn(listing), listing)
        assertTrue(Regex("""-rw- {5}2K {2}\S+Z {2}a\.txt""").containsMatchIn(listing), listing)
        // Listing a file path is refused instead of showing the file.
        assertContains(cli(appContext, "data", "list", "docs/a.txt").out, "Path 'docs/a.txt' is not a directory")

        cli(appContext, "data", "delete", "docs/a.txt").ok()
        // A trailing slash on the directory path is accepted for deletion.
        cli(appContext, "data", "delete", "docs/inner/").ok()
        val after = cli(appContext, "data", "list", "docs").out
        assertFalse(after.contains("a.txt") || after.contains("inner"), after)
    }

    @Test
    fun `mistakes end in the code's message and exit code 1`() {
        // A fresh context with no stored login must fail with exit code 1.
        val notLoggedIn = cli(TestBackend.createAppContext(), "space", "list")
        assertEquals(1, notLoggedIn.exitCode)
        assertContains(notLoggedIn.out, "Unable to resume session - login needed")

        val appContext = loggedIn()
        cli(appContext, "space", "add")
        cli(appContext, "space", "add")
        // Without -s the command needs exactly one space; with two it fails and reports the count.
        val twoSpaces = cli(appContext, "data", "list")
        assertEquals(1, twoSpaces.exitCode)
        assertContains(twoSpaces.out, "2 spaces found. Please specify the space ID.")

        // The new user has no space with ID 999, so the lookup fails.
        val unknown = cli(appContext, "data", "list", "-s", "999")
        assertEquals(1, unknown.exitCode)
        assertContains(unknown.out, "Space '999' not found")

        val file = Files.createTempDirectory("f").resolve("file.txt").also { it.writeText("x") }
        // A regular file given as the local path is rejected.
        val notADirectory = cli(appContext, "sync", "add", "-l", "$file", "-s", "${spaceIds(appContext).first()}")
        assertEquals(1, notADirectory.exitCode)
        assertContains(notADirectory.out, "Path '$file' is not a directory")

        val synced = Files.createTempDirectory("outer")
        cli(appContext, "sync", "add", "-l", "$synced", "-s", "${spaceIds(appContext).first()}")
        // The outer folder is already synced, so a connection for a subfolder created inside it
        // must be refused.
        val nested = cli(appContext, "sync", "add", "-l", "${synced.resolve("inner").createDirectories()}", "-s", "${spaceIds(appContext).first()}")
        assertEquals(1, nested.exitCode)
        assertContains(nested.out, "Cannot create a sync connection within already synced directory $synced")
    }
}
