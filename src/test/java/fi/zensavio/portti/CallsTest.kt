/*
 * Runs the app's top-level calls one at a time against a fresh PorttiStub on a loopback port, or
 * against a one-answer server from answering for replies PorttiStub never gives. Each call gets
 * the same kind of Compose state holders the screen uses and writes its results into them, and the
 * assertions read them back. Calls run under runBlocking so their work is done before the checks.
 */
package fi.zensavio.portti

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The calls that the other files offer, with the screen's kind of state holders. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * Built for each test instance, so every test starts from the point states in the data file,
     * with no tokens or open requests left over.
     */
    private val stub = PorttiStub()
    private val vault = TokenVault(RuntimeEnvironment.getApplication())
    private val token = mutableStateOf<String?>(null)
    private val points = mutableStateOf(emptyList<Point>())
    private val serverTime = mutableDoubleStateOf(0.0)
    private val fetchedAt = mutableLongStateOf(0L)
    private val online = mutableStateOf(false)
    private val uncertainPoint = mutableStateOf<String?>(null)
    private val uncertainRequest = mutableStateOf<String?>(null)
    private val status = mutableStateOf("")
    private val busy = mutableStateOf(false)

    /**
     * PorttiApi reads portti.baseUrl once, when it is constructed, so the property is set first;
     * the property is process-wide, and a client built earlier keeps the URL it read.
     */
    private fun api(url: String = stub.url) = System.setProperty("portti.baseUrl", url).let { PorttiApi() }

    /**
     * A single-step POST to /api/v1/login; PorttiStub answers with a fresh token and remembers it,
     * so later calls with it pass its 401 check.
     */
    private fun session() = runBlocking {
        api().request("/api/v1/login", body = JSONObject().put("username", "maija").put("password", "kesa-2026").put("otp", "482913"))
    }.getString("token")

    private fun refresh(api: PorttiApi) = runBlocking {
        refreshOnce(api, token, points, serverTime, fetchedAt, online, vault, uncertainPoint, uncertainRequest, status)
    }

    /**
     * The action is given the runBlocking scope itself, and runBlocking does not return until
     * coroutines started in that scope finish, so anything the action launches there is done
     * before the assertions.
     */
    private fun open(api: PorttiApi, point: Point) = runBlocking {
        SyncPointAction(this, api, point, token, serverTime, fetchedAt, points, online, uncertainPoint, uncertainRequest, status, busy, vault)()
    }

    /**
     * Screens are destroyed before the service closes, so their polling is cancelled first.
     */
    @After
    fun stop() {
        Screen.closeAll()
        stub.close()
    }

    @Test
    fun loginSignsInInOneStep() {
        val password = mutableStateOf("kesa-2026")
        val otp = mutableStateOf("482913")
        // The test expects the padded username to be accepted, and the token to end up in both the
        // holder and the vault.
        runBlocking { login(api(), vault, busy, status, mutableStateOf(" maija "), password, otp, token) }
        assertNotNull(token.value)
        assertEquals(token.value, vault.read())
        // Joining the two values checks in one assertion that both the password and the code were
        // emptied.
        assertEquals("", password.value + otp.value)
        assertFalse(busy.value)
    }

    @Test
    fun loginAnswerWithoutTokenShowsNetworkMessageAndResetsBusy() {
        val server = answering("{}")
        runBlocking { login(api(server.url), vault, busy, status, mutableStateOf("maija"), mutableStateOf("x"), mutableStateOf("1"), token) }
        server.stop(0)
        assertEquals("Kirjautuminen ei onnistunut. Tarkista verkkoyhteys.", status.value)
        assertFalse(busy.value)
        assertNull(token.value)
    }

    @Test
    fun logoutEndsSessionAtServiceAndLocally() {
        val session = session()
        token.value = session
        vault.save(session)
        val api = api()
        // Refreshing first fills points and sets online, so the checks below show that logout
        // cleared them.
        refresh(api)
        runBlocking { logout(api, token, vault, points, online, uncertainPoint, uncertainRequest) }
        assertNull(token.value ?: vault.read())
        assertTrue(points.value.isEmpty() && !online.value)
        // The old token is sent straight to the service; PorttiStub drops a token on logout, so
        // this answers 401, and the cast fails the test if any other exception, or none, comes
        // back.
        val refused = runCatching { runBlocking { api.request("/api/v1/access-points", session) } }.exceptionOrNull()
        assertEquals(401, (refused as ApiException).code)
    }

    @Test
    fun refreshOnceListsPoints() {
        token.value = session()
        refresh(api())
        assertEquals(listOf("Pääovi", "Pihaportti"), points.value.map { it.name })
        // PorttiStub gives server_time in seconds since the epoch as a fraction, so any real
        // answer is above zero.
        assertTrue(online.value && serverTime.doubleValue > 0)
    }

    @Test
    fun syncPointActionOpensThePoint() {
        token.value = session()
        val api = api()
        refresh(api)
        open(api, points.value[0])
        assertEquals("/api/v1/access-points/p1/close", uncertainPoint.value)
        assertNotNull(uncertainRequest.value)
        // PorttiStub derives Auki from the state open, so this shows the list was reloaded after
        // the open.
        assertEquals("Auki", points.value[0].status)
        assertFalse(busy.value)
    }

    @Test
    fun openAnswerWithoutRequestIdOrJsonShowsItsMessage() {
        val server = answering("{}")
        // No refresh runs against these servers, so the token, online flag and point are set by
        // hand; the servers ignore the token.
        token.value = "t"
        online.value = true
        open(api(server.url), Point("p1", "Pääovi", "door", true, "closed", "Suljettu"))
        server.stop(0)
        assertTrue(status.value.startsWith("Avauspyyntö lähti palvelimelle."))
        assertNull(uncertainRequest.value)
        // A body of ok is not JSON, so PorttiApi's final JSONObject(text) throws a JSONException
        // rather than an ApiException, and the test expects the plain failure message for it.
        val notJson = answering("ok")
        open(api(notJson.url), Point("p1", "Pääovi", "door", true, "closed", "Suljettu"))
        notJson.stop(0)
        assertEquals("Avauspyyntö epäonnistui.", status.value)
        assertFalse(busy.value)
    }

    @Test
    fun confirmUncertainPointClearsOnlyOnFinalStatus() {
        val session = mutableStateOf(session())
        val api = api()
        // The empty builder still gives a body, so this is a POST that opens p1; PorttiStub stores
        // an accepted command under the returned request_id.
        uncertainRequest.value = runBlocking { api.request("/api/v1/access-points/p1/open", session.value) {} }.getString("request_id")
        uncertainPoint.value = "/api/v1/access-points/p1/close"
        runBlocking { confirmUncertainPoint(api, uncertainRequest, session, status, uncertainPoint) }
        assertEquals("Avaus hyväksytty.", status.value)
        assertNull(uncertainPoint.value ?: uncertainRequest.value)

        // PorttiStub has no command r1 and answers 404, for which the test expects the message to
        // check the point on site.
        uncertainRequest.value = "r1"
        uncertainPoint.value = "/api/v1/access-points/p1/close"
        runBlocking { confirmUncertainPoint(api, uncertainRequest, session, status, uncertainPoint) }
        assertEquals("Tulosta ei saatu vahvistettua. Tarkista kohde paikan päällä.", status.value)
        // A pending status is not final: its message shows, but the id and path are kept for a
        // later try.
        val server = answering("""{"status": "pending", "message": "Odottaa."}""")
        runBlocking { confirmUncertainPoint(api(server.url), uncertainRequest, session, status, uncertainPoint) }
        server.stop(0)
        assertEquals("Odottaa.", status.value)
        assertEquals("r1", uncertainRequest.value)
        assertNotNull(uncertainPoint.value)
    }

    @Test
    fun loginButtonLabelFollowsBusy() {
        val screen = Screen(stub.url)
        // setContent swaps the activity's UI for the label alone, so the texts that waitFor reads
        // come only from it.
        screen.activity.setContent { Row { with(LoginButtonLabel(busy)) { invoke() } } }
        screen.waitFor("Kirjaudu sisään")
        busy.value = true
        screen.waitFor("Kirjaudutaan…")
    }

    @Test
    fun statusTextLambdaFollowsStatus() {
        val screen = Screen(stub.url)
        screen.activity.setContent { Column { with(StatusTextLambda(status)) { invoke() } } }
        status.value = "Avauspyyntö lähetetty."
        screen.waitFor("Avauspyyntö lähetetty.")
    }
}
