/*
 * Drives MainActivity as a user would, through Screen's semantics helpers, against a fresh
 * PorttiStub per test: sign-in, resuming from the vault, polling, opening, confirming a close and
 * sign-out. Where a test needs the service's own view it calls PorttiApi directly with the token
 * the app saved, showing what changed at the service and not only on screen. Some steps change the
 * service behind the app's back, or replace it on the same port, to reach answers the screen must
 * handle.
 */
package fi.zensavio.portti

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen's jobs, from MainActivity against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val stub = PorttiStub()

    @After
    fun stop() {
        Screen.closeAll()
        stub.close()
    }

    /**
     * Pääovi appears only once the point list has loaded, so waiting for it means sign-in and the
     * first poll are both done.
     */
    private fun signedIn() = Screen(stub.url).apply { signIn() }.waitFor("Pääovi")

    private fun Screen.token() = TokenVault(activity).read()

    /**
     * Index 0 is the first point's open button; the confirmation button appears once the open is
     * accepted.
     */
    private fun Screen.opened() = apply { click("Avaa sulkeminen") }.waitFor("Vahvista pisteen sulkeminen")

    /**
     * A new client reads the base URL that Screen set and lists each point's state straight from
     * the service; a refused token surfaces as ApiException.
     */
    private fun pointStates(token: String?) = runBlocking { PorttiApi().request("/api/v1/access-points", token) }
        .getJSONArray("points").let { a -> List(a.length()) { a.getJSONObject(it).getString("state") } }

    @Test
    fun startShowsSignInFormAndWaitsForSixDigitCode() {
        val screen = Screen(stub.url)
        assertTrue(screen.texts().containsAll(listOf("KULKU", "Käyttäjätunnus", "Salasana", "Mobiilikoodi")))
        screen.type("Käyttäjätunnus", "maija")
        screen.type("Salasana", "kesa-2026")
        // Non-digits are expected to be dropped, leaving four digits, too few to enable the
        // button.
        screen.type("Mobiilikoodi", "48a29")
        assertTrue("4829" in screen.texts())
        assertFalse(screen.enabled("Kirjaudu sisään"))
        // Seven digits are expected to be cut to the first six, which enables the button.
        screen.type("Mobiilikoodi", "4829137")
        assertTrue("482913" in screen.texts())
        assertTrue(screen.enabled("Kirjaudu sisään"))
    }

    @Test
    fun signInTakesTwoStepsSavesTokenAndStartsPolling() {
        val screen = Screen(stub.url)
        screen.signIn(username = " maija ")
        screen.waitFor("Pääovi")
        assertTrue("Kirjautumistiedot poistettu muistista." in screen.texts())
        // Both points still closed shows that signing in opened nothing, and the read itself
        // succeeds only because the saved token is accepted.
        assertEquals(listOf("closed", "closed"), pointStates(screen.token()))
    }

    @Test
    fun refusedSignInStepShowsServiceMessageAndKeepsFields() {
        val screen = Screen(stub.url)
        // PorttiStub rejects this code with its own message, which the screen is expected to show
        // as given while keeping the typed code.
        screen.signIn(code = "000000")
        screen.waitFor("Väärä mobiilikoodi.")
        assertTrue("000000" in screen.texts())
        assertTrue(screen.enabled("Kirjaudu sisään"))
        assertNull(screen.token())
    }

    @Test
    fun savedTokenResumesInTheNextLaunch() {
        signedIn()
        // The second activity reads the same preferences, so the saved token skips the form before
        // any network answer arrives.
        val next = Screen(stub.url)
        assertFalse("Käyttäjätunnus" in next.texts())
        next.waitFor("Pääovi")
    }

    @Test
    fun pointsShowAndReloadOnRefresh() {
        val screen = signedIn()
        assertTrue(screen.texts().containsAll(listOf("Pihaportti", "Suljettu", "Yhteys palvelimeen toimii")))
        // p1 is opened directly at the service, so only the refresh can bring its new state to the
        // screen.
        runBlocking { PorttiApi().request("/api/v1/access-points/p1/open", screen.token()) {} }
        screen.click("Päivitä tila")
        screen.waitFor("Auki")
    }

    @Test
    fun pollAnswered401SignsOut() {
        val screen = signedIn()
        // Ending the session at the service (the empty object body makes it a POST) makes the next
        // poll answer 401.
        runBlocking { PorttiApi().request("/api/v1/logout", screen.token(), JSONObject()) }
        screen.click("Päivitä tila")
        screen.waitFor("Istunto päättyi. Kirjaudu uudelleen.")
        assertTrue("Käyttäjätunnus" in screen.texts())
        assertNull(screen.token())
    }

    @Test
    fun openSendsRequestShowsCloseConfirmationAndReloads() {
        val screen = signedIn()
        assertFalse(screen.enabled("Avaa sulkeminen", 1))
        screen.opened().waitFor("Auki")
        assertTrue("Avauspyyntö lähetetty." in screen.texts())
    }

    @Test
    fun openWhileOfflineSendsNothing() {
        val screen = signedIn()
        // With the server stopped the refresh cannot connect, which PorttiApi turns into an
        // ApiException with code 0.
        stub.close()
        screen.click("Päivitä tila")
        screen.waitFor("Yhteys ei ole käytettävissä")
        screen.click("Avaa sulkeminen")
        screen.waitFor("Palvelimeen ei saada yhteyttä. Avauspyyntöjä ei jonoteta.")
    }

    @Test
    fun confirmingCloseClosesThePoint() {
        val screen = signedIn().opened()
        // PorttiStub closes only when request_id is the open's id followed by :close, so success
        // shows the app sent that id.
        screen.click("Vahvista pisteen sulkeminen")
        screen.waitFor("Pisteen sulkeminen vahvistettu.")
        assertFalse("Vahvista pisteen sulkeminen" in screen.texts())
        assertEquals(listOf("closed", "closed"), pointStates(screen.token()))
    }

    @Test
    fun closeAnswerThatIsNotJsonShowsFailure() {
        val screen = signedIn().opened()
        // The new server takes the closed service's port, so the activity's client, whose base URL
        // is already fixed, now gets a 200 answer that is not JSON.
        val port = stub.url.substringAfterLast(':').toInt()
        stub.close()
        val server = answering("ok", port)
        screen.click("Vahvista pisteen sulkeminen")
        screen.waitFor("Sulkemisen vahvistus epäonnistui.")
        server.stop(0)
        assertTrue("Vahvista pisteen sulkeminen" in screen.texts())
    }

    @Test
    fun newRequestDropsPendingCloseWithoutCallingService() {
        val screen = signedIn().opened()
        screen.click("Uusi pyyntö")
        // No text marks the end of this step, so the looper is idled a fixed number of times
        // before checking.
        repeat(20) { Screen.idle() }
        assertTrue("Tarkistus kuitattu. Voit tehdä uuden pyynnön." in screen.texts())
        assertFalse("Vahvista pisteen sulkeminen" in screen.texts())
        // p1 staying open at the service shows that no close was sent.
        assertEquals(listOf("open", "closed"), pointStates(screen.token()))
    }

    @Test
    fun signOutEndsSessionAtServiceAndOnPhone() {
        val screen = signedIn()
        val token = screen.token()
        screen.click("Poista tämän puhelimen kirjautuminen")
        screen.waitFor("Käyttäjätunnus")
        assertNull(screen.token())
        assertFalse("482913" in screen.texts())
        // The token the app held is refused afterwards, so the session ended at the service as
        // well.
        val refused = runCatching { pointStates(token) }.exceptionOrNull() as ApiException
        assertEquals(401, refused.code)
    }
}
