/*
 * Checks rules of single core pieces. These are how HttpRpcClient adds the token and maps HTTP
 * answers to exceptions and API states, key wrapping round trips, and Base64 decoding of the URL
 * alphabet. They also cover how log output is split between the console and the file, collecting
 * byte chunks as a string, and paging of directory history. The RPC test goes through FakeHttp,
 * which replaces only the POST transport. The history test serves metadata from an in-memory map
 * through a MetadataProvider.
 */
package quarivia.core

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import quarivia.buildInfo
import quarivia.core.jvm.logging.JvmLogEventProcessor
import quarivia.core.logging.LogLevel
import quarivia.core.rpc.client.ApiState
import quarivia.core.rpc.client.HttpRpcClient
import quarivia.core.space.backend.SpaceBackendRpc
import quarivia.core.space.backend.api.ListSpacesRequest
import quarivia.core.space.content.collectAsString
import quarivia.core.space.frontend.history.HistoryBrowser
import quarivia.core.space.frontend.history.model.ChangeAction
import quarivia.core.space.frontend.metadata.MetadataProvider
import quarivia.core.space.frontend.path.DirectoryPath
import quarivia.core.space.keystore.SpaceKey
import quarivia.core.space.model.DirectoryMetadata
import quarivia.core.space.model.FileMetadata
import quarivia.core.user.backend.UserMgmtRpc
import quarivia.core.user.backend.api.UserLoginRequest
import quarivia.core.util.Base64
import quarivia.core.util.error.FailedPreconditionException
import quarivia.core.util.error.NotFoundException
import quarivia.core.util.error.UnauthenticatedException
import quarivia.core.util.error.UnavailableException
import quarivia.storage.keymanagement.JvmKeyFactory
import quarivia.storage.keymanagement.JvmKeyWrapping
import quarivia.testutil.captureStdout

class CoreRulesTest {

    /** Answers every request with [response] (null: no answer) and records what the client did */
    private class FakeHttp(val response: HttpResponse?, token: String? = "jwt") : HttpRpcClient(
        buildInfo, { tokenRequests++; token }, { states += it }) {
        // These counters are shared by every FakeHttp, so a test resets them before it counts
        // token requests or states.
        companion object {
            var tokenRequests = 0
            val states = mutableListOf<ApiState>()
        }
        // Headers of the most recent request, used to check whether authorization was set.
        var headers: Map<String, String> = emptyMap()

        // Only the transport is replaced: the client still builds the headers and maps the
        // returned response, where null means no answer.
        override suspend fun sendPostRequest(path: String, headers: Map<String, String>, requestBody: String): HttpResponse? {
            this.headers = headers
            return response
        }
    }

    /**
     * listSpaces asks for the token, so this helper exercises the authorized path.
     */
    private fun call(http: FakeHttp) = runBlocking { http.invokeRpc(SpaceBackendRpc.listSpacesDescriptor, ListSpacesRequest()) }

    @Test
    fun `rpc client sends the token only where the descriptor asks for it and maps the answers`() {
        FakeHttp.tokenRequests = 0
        val login = FakeHttp(HttpRpcClient.HttpResponse(200, emptyMap(), """{"idToken":"t","privateKeyEncryptedBase64":"p","publicKeyBase64":"k"}"""))
        runBlocking { login.invokeRpc(UserMgmtRpc.loginDescriptor, UserLoginRequest("a@b.c", "hash", null)) }
        assertEquals(0, FakeHttp.tokenRequests) // login refreshes the session: asking for a token there would recurse
        assertFalse("authorization" in login.headers)

        // With a token, the header is "Bearer " followed by the token; a null token makes the call
        // fail with UnauthenticatedException.
        val list = FakeHttp(HttpRpcClient.HttpResponse(200, emptyMap(), """{"spaces":[]}"""))
        assertEquals(emptyList(), call(list).spaces)
        assertEquals("Bearer jwt", list.headers["authorization"])
        assertFailsWith<UnauthenticatedException> { call(FakeHttp(null, token = null)) }

        // A 400 body in the error format maps its errorCode to the exception type and keeps
        // fineCode and details.
        val outdated = """{"date":"2026-01-02T03:04:05","errorCode":"FAILED_PRECONDITION","fineCode":"OUTDATED_ROOT","details":"abc"}"""
        val e = assertFailsWith<FailedPreconditionException> { call(FakeHttp(HttpRpcClient.HttpResponse(400, emptyMap(), outdated))) }
        assertEquals("OUTDATED_ROOT" to "abc", e.fineCode to e.details)
        // When the body is not in the error format, the status decides: 401 means unauthenticated
        // and 404 means not found.
        assertFailsWith<UnauthenticatedException> { call(FakeHttp(HttpRpcClient.HttpResponse(401, emptyMap(), "<html>"))) }
        assertFailsWith<NotFoundException> { call(FakeHttp(HttpRpcClient.HttpResponse(404, emptyMap(), ""))) }

        // A 503 is reported as FAILURE and a missing answer as UNREACHABLE, in that order; both
        // throw UnavailableException.
        FakeHttp.states.clear()
        assertFailsWith<UnavailableException> { call(FakeHttp(HttpRpcClient.HttpResponse(503, emptyMap(), ""))) }
        assertFailsWith<UnavailableException> { call(FakeHttp(null)) }
        assertEquals(listOf(ApiState.FAILURE, ApiState.UNREACHABLE), FakeHttp.states)
    }

    @Test
    fun `key wrapping restores keys and refuses a wrong password as an invalid argument`() = runBlocking {
        val wrapping = JvmKeyWrapping()
        val keys = JvmKeyFactory().createRsaOaepKeyPair()
        // Any 32 key bytes serve here, since the round trip through the wrapped public key must
        // return an equal SpaceKey.
        val spaceKey = SpaceKey(Clock.System.now().toEpochMilliseconds(), 3, ByteArray(32) { it.toByte() })
        val publicKey = wrapping.unwrapPublicKey(wrapping.wrapPublicKey(keys.publicKey))
        assertEquals(spaceKey, wrapping.unwrapSpaceKey(keys.privateKey, wrapping.wrapSpaceKey(publicKey, spaceKey)))

        val wrapped = wrapping.wrapPrivateKeyWithPassword(keys.privateKey, "secret")
        // Private keys are compared by their encoded bytes.
        assertContentEquals(keys.privateKey.encoded, wrapping.unwrapPrivateKeyWithPassword(wrapped, "secret").encoded)
        // LoginCredentials.fromJson counts only this exception as "no credentials"
        assertFailsWith<IllegalArgumentException> { wrapping.unwrapPrivateKeyWithPassword(wrapped, "wrong") }
        // runBlocking returns its last expression; Unit keeps the test function returning Unit
        // instead of the caught exception.
        Unit
    }

    @Test
    fun `base64 decodes the url alphabet of JWTs without padding`() {
        // The bytes are chosen so that their URL encoding contains '-' or '_', which the next
        // assertion confirms before decoding.
        val bytes = byteArrayOf(-5, -1, 0x3e, 1)
        val url = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        assertTrue('-' in url || '_' in url)
        assertContentEquals(bytes, Base64.decodeFromBase64(url))
    }

    @Test
    fun `simplified cli output shows only the messages from info on, the log file gets debug lines too`() {
        val logDir = Files.createTempDirectory("log")
        val processor = JvmLogEventProcessor(logDir, simplifiedCliOutput = true)
        val out = captureStdout {
            processor.handle(null, LogLevel.DEBUG, "quarivia.X", "details", Clock.System.now(), "main")
            processor.handle(null, LogLevel.INFO, "quarivia.X", "Space created", Clock.System.now(), "main")
        }
        // The console gets only the INFO message, without level or logger. The log file gets both
        // lines with level, thread and the logger name shortened to q.X.
        assertEquals("Space created\n", out)
        val file = Files.readString(logDir.resolve("quarivia.log"))
        assertTrue(Regex("""DEBUG \[main] q.X - details\n.* INFO \[main] q.X - Space created\n""").containsMatchIn(file), file)
    }

    @Test
    fun `content collected as a string keeps a character split between chunks`() = runBlocking {
        // ü and ß take two bytes each in UTF-8. A split after byte 3 falls inside ü, so decoding
        // each chunk on its own would break it.
        val bytes = "gr\u00fc\u00dfe".encodeToByteArray()
        assertEquals("gr\u00fc\u00dfe", flowOf(bytes.copyOfRange(0, 3), bytes.copyOfRange(3, bytes.size)).collectAsString())
    }

    @Test
    fun `history pages a commit that deletes a deep folder and moves a shallow one, earlier pages stay readable`() = runBlocking {
        val all = mutableMapOf<String, DirectoryMetadata>()
        // Each directory is stored in all under its hash for the provider to look up; ancestor
        // links a new version to the one it replaces.
        fun dir(name: String, date: Long, vararg dirs: DirectoryMetadata, ancestor: DirectoryMetadata? = null) =
            DirectoryMetadata("salt", date, dirs.map { it.hash }, emptyList(), null, name, ancestor?.hash, null, date.toInt())
                .also { all[it.hash] = it }
        // Commit 1: root holds a, which contains c, and m.
        val (c, m) = dir("c", 1) to dir("m", 1)
        val a = dir("a", 1, c)
        val root = dir("", 1, a, m)
        // one commit: a/c deleted, m moved to o
        val root2 = dir("", 2, dir("a", 2, ancestor = a), dir("o", 2, ancestor = m), ancestor = root)
        val provider = object : MetadataProvider {
            override val spaceId = 1
            override suspend fun getDirectoryOrNull(hash: String) = all[hash]
            override suspend fun getFileOrNull(hash: String): FileMetadata? = null
        }

        // With a page size of 1, page 0 must hold only the newest record, the deletion of a/c.
        // Pages 1 to 3 then give the move to o and the creations from commit 1, and stay readable
        // after the first page.
        val history = HistoryBrowser(root2, provider).getHistory(DirectoryPath(""), pageSize = 1)
        val first = history.getRecords(0)
        val later = history.getRecords(1) + history.getRecords(2) + history.getRecords(3)
        // Each record is shown by its new path, or by its old path where there is none.
        assertEquals(listOf(ChangeAction.DELETION to "a/c/", ChangeAction.MOVE to "o/", ChangeAction.CREATION to "a/c/", ChangeAction.CREATION to "m/"),
            (first + later).map { it.action to "${it.newPath ?: it.oldPath}" })
    }
}
