/*
 * Builds one Compose screen that signs a user in and then lists access points they can open. The
 * activity gives the screen a TokenVault, and all UI state lives in remembered Compose holders.
 * With no token, the screen shows a two-step login: a password step, then a six-digit code. The
 * resulting session token is saved to the vault. With a token, a keyed effect calls refresh every
 * 15 seconds and the screen draws one card per point. The top-level functions take the
 * MutableState holders themselves, not their values, so what they write appears on the next
 * recomposition.
 */
package fi.zensavio.portti

import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Hosts the screen. Each onCreate builds a fresh TokenVault from this activity, so the starting
 * token is whatever the vault reads at that moment.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PorttiScreen(TokenVault(this)) }
    }
}

/**
 * Each holder is kept as an object next to its delegated var so it can be passed to the top-level
 * functions that write into it. remember keeps the holders across recompositions, not across
 * activity recreation.
 */
@Composable
private fun PorttiScreen(vault: TokenVault) {
    val scope = rememberCoroutineScope()
    val api = remember { PorttiApi() }
    // The vault is read once, on first composition. A null token selects the sign-in form.
    val tokenState = remember { mutableStateOf(vault.read()) }
    var token by tokenState
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var otpCode by remember { mutableStateOf("") }
    val pointsState = remember { mutableStateOf<List<Point>>(emptyList()) }
    val points by pointsState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    val isOnlineState = remember { mutableStateOf(false) }
    val isOnline by isOnlineState
    // Server time in seconds and the elapsedRealtime reading taken when it arrived.
    // porttiScreenRefresh writes both, and syncPoint combines them into a drift estimate.
    val serverTimeState = remember { mutableDoubleStateOf(0.0) }
    val fetchedAtState = remember { mutableLongStateOf(0L) }
    // Request id of the last accepted open. Together with the close path below, it decides whether
    // the confirm and reset buttons appear.
    val pendingCloseState = remember { mutableStateOf<String?>(null) }
    var pendingClose by pendingCloseState
    val pendingClosePathState = remember { mutableStateOf<String?>(null) }
    var pendingClosePath by pendingClosePathState

    fun signOut() = porttiScreenSignOut(vault, tokenState, pointsState, isOnlineState, pendingClosePathState, pendingCloseState)

    suspend fun refresh() = refreshOnce(
        api, tokenState, pointsState, serverTimeState, fetchedAtState, isOnlineState, vault,
        pendingClosePathState, pendingCloseState, statusState
    )

    // Keyed on token, so a sign-in starts this loop and any token change cancels it and starts a
    // new one. After sign-out the restarted effect returns at once, so polling stops. The loop
    // ends only by cancellation.
    LaunchedEffect(token) {
        if (token == null) return@LaunchedEffect
        while (true) {
            refresh()
            delay(15_000)
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(
                "KULKU",
                color = Color(0xFF17372B),
                fontSize = 24.sp,
                fontWeight = FontWeight.Black
            )
            Text(
                if (token == null) "Henkilökohtainen pääsysi." else "Sujuva kulku.\nHallittu pääsy.",
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 38.sp
            )
            // Every flow reports through status, and the card is hidden while status is blank.
            if (status.isNotBlank()) {
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFF4EBD3))) {
                    Text(status, Modifier.padding(12.dp), color = Color(0xFF5F3400))
                }
            }

            if (token == null) {
                OutlinedTextField(username, { username = it }, label = { Text("Käyttäjätunnus") },
                    singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password, { password = it }, label = { Text("Salasana") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth())
                // Keeps digits only and caps the length at six. For example, pasting "12 34-567"
                // leaves 1234567, then take(6) gives "123456".
                OutlinedTextField(otpCode, { otpCode = it.filter(Char::isDigit).take(6) },
                    label = { Text("Mobiilikoodi") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth())
                Button(
                    onClick = {
                        scope.launch {
                            // Set before the first request so the button is disabled and shows the
                            // spinner. The old message is cleared.
                            isLoading = true
                            status = ""
                            try {
                                // Step one sends the credentials with no token. If challenge_token
                                // is missing, getString throws JSONException, which the generic
                                // catch turns into the interrupted message.
                                val login = api.request("/api/v1/auth/login", null) {
                                    put("username", username.trim())
                                    put("password", password)
                                }
                                val pending = login.getString("challenge_token")
                                // Step two pairs the challenge from step one with the six-digit
                                // code.
                                val session = api.request("/api/v1/auth/login/totp", null) {
                                    put("challenge_token", pending)
                                    put("totp_code", otpCode)
                                }
                                // Assigning token switches the screen to the point list and
                                // restarts the polling effect keyed on it.
                                token = session.getString("token")
                                vault.save(token!!)
                                // The fields are cleared only after success. On any failure they
                                // keep their text so the user can retry.
                                password = ""
                                otpCode = ""
                                status = "Kirjautumistiedot poistettu muistista."
                            } catch (error: ApiException) {
                                status = error.message ?: "Kirjautuminen ei onnistunut."
                            } catch (error: Exception) {
                                // A malformed response must not crash the coroutine.
                                status = "Sisäänkirjautuminen keskeytyi. Yritä hetken kuluttua uudelleen."
                            } finally {
                                // Runs on success and on both failure paths, so the button is
                                // never left disabled.
                                isLoading = false
                            }
                        }
                    },
                    enabled = !isLoading && username.isNotBlank() && password.isNotBlank() && otpCode.length == 6,
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) {
                    if (isLoading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Text("Kirjaudu sisään")
                }
                Text("Ota tunnus ja kaksivaiheinen tunnistautuminen ensin käyttöön osoitteessa kulku.example. Yrityksesi ylläpitäjä antaa sinulle kutsun.",
                    color = Color(0xFF68746C), fontSize = 13.sp)
            } else {
                // Reflects isOnline as left by the last refresh or sign-out.
                Text(if (isOnline) "Yhteys palvelimeen toimii" else "Yhteys ei ole käytettävissä",
                    color = Color(0xFF68746C), fontSize = 13.sp)
                // Cards follow the order of the server's list.
                points.forEach { point ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(point.name, fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
                                    Text(point.status, color = Color(0xFF64748B))
                                }
                            }
                            // isLoadingState is shared with the login and with syncPoint, so
                            // opening one point disables every open button until it finishes.
                            Button(
                                onClick = SyncPointAction(
                                    scope, api, point, tokenState, serverTimeState, fetchedAtState, pointsState,
                                    isOnlineState, pendingClosePathState, pendingCloseState, statusState,
                                    isLoadingState, vault
                                ),
                                enabled = point.canOpen && !isLoading,
                                modifier = Modifier.fillMaxWidth().height(52.dp)
                            ) { Text("Avaa sulkeminen") }
                        }
                    }
                }
                // The block appears once an open has recorded a request id. The confirm button
                // also needs the close path.
                if (pendingClose != null) {
                    if (pendingClosePath != null) {
                        OutlinedButton(onClick = {
                            scope.launch {
                                try {
                                    // The stored id is sent with a ":close" suffix, so "r42"
                                    // becomes "r42:close". Pending state is cleared only after the
                                    // call returns, so a failure leaves the confirm button in
                                    // place for another try.
                                    api.request(pendingClosePath!!, token) { put("request_id", "$pendingClose:close") }
                                    pendingClose = null
                                    pendingClosePath = null
                                    status = "Pisteen sulkeminen vahvistettu."
                                } catch (error: ApiException) {
                                    status = error.message ?: "Sulkemisen vahvistus epäonnistui."
                                } catch (error: Exception) {
                                    status = "Sulkemisen vahvistus epäonnistui."
                                }
                            }
                        }, content = { Text("Vahvista pisteen sulkeminen") })
                    }
                    // Drops the pending request locally without contacting the server.
                    OutlinedButton(onClick = {
                        pendingClose = null
                        pendingClosePath = null
                        status = "Tarkistus kuitattu. Voit tehdä uuden pyynnön."
                    }, content = { Text("Uusi pyyntö") })
                }
                // Runs the same refresh as the polling loop, on demand.
                OutlinedButton(
                    onClick = { scope.launch { refresh() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading,
                    content = { Text("Päivitä tila") }
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            try {
                                // Any failure is swallowed so that signOut below runs on every
                                // path.
                                api.request("/api/v1/auth/logout", token)
                            } catch (error: Exception) {
                                // The phone is signed out locally even if the server can't be reached.
                            }
                            signOut()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("Poista tämän puhelimen kirjautuminen") }
                )
            }
            Text("Esimerkki Oy · 0.1.0",
                color = Color(0xFF68746C), fontSize = 11.sp)
        }
    }
}

/**
 * Clears the vault and resets every session-bound holder. status is left alone, so callers write
 * their own message afterwards. Setting token to null also stops the screen's polling.
 */
fun porttiScreenSignOut(
    vault: TokenVault,
    tokenState: MutableState<String?>,
    pointsState: MutableState<List<Point>>,
    isOnlineState: MutableState<Boolean>,
    pendingClosePathState: MutableState<String?>,
    pendingCloseState: MutableState<String?>,
) {
    var token by tokenState
    var points by pointsState
    var isOnline by isOnlineState
    var pendingClose by pendingCloseState
    var pendingClosePath by pendingClosePathState
    vault.clear()
    token = null
    points = emptyList()
    isOnline = false
    pendingClose = null
    pendingClosePath = null
}

/**
 * Fetches the point list with the current token and records server time, the fetch moment and
 * online state. A 401 signs out, and any other failure only marks the screen offline and sets
 * status.
 */
suspend fun porttiScreenRefresh(
    api: PorttiApi,
    tokenState: MutableState<String?>,
    pointsState: MutableState<List<Point>>,
    serverTimeState: MutableDoubleState,
    fetchedAtState: MutableLongState,
    isOnlineState: MutableState<Boolean>,
    vault: TokenVault,
    pendingClosePathState: MutableState<String?>,
    pendingCloseState: MutableState<String?>,
    statusState: MutableState<String>,
) {
    val token by tokenState
    var points by pointsState
    var serverTime by serverTimeState
    var fetchedAt by fetchedAtState
    var isOnline by isOnlineState
    var status by statusState
    // Captures the token used for this request so the check after the await can tell whether the
    // session changed meanwhile.
    val activeToken = token ?: return
    try {
        val pointsResponse = api.request("/api/v1/access-points", activeToken)
        // The session changed while the request was in flight.
        if (token != activeToken) return

        // Every entry needs all six fields with the right types. A missing field throws before the
        // assignment, which leaves the previous list shown, and the generic catch then marks the
        // screen offline.
        points = pointsResponse.getJSONArray("points").let { array ->
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    val point = array.getJSONObject(index)
                    add(
                        Point(
                            point.getString("id"),
                            point.getString("name"),
                            point.getString("kind"),
                            point.getBoolean("can_open"),
                            point.getString("state"),
                            point.getString("status")
                        )
                    )
                }
            }
        }
        // points is already replaced by this point, so a body without server_time updates the list
        // but still ends up counted as offline.
        serverTime = pointsResponse.getDouble("server_time")
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, which makes it a
        // stable anchor for the server time above.
        fetchedAt = SystemClock.elapsedRealtime()
        isOnline = true
    } catch (error: ApiException) {
        isOnline = false
        // 401 means the server rejected the token. The message is written after sign-out because
        // porttiScreenSignOut does not touch status.
        if (error.code == 401) {
            porttiScreenSignOut(vault, tokenState, pointsState, isOnlineState, pendingClosePathState, pendingCloseState)
            status = "Istunto päättyi. Kirjaudu uudelleen."
        } else {
            status = error.message ?: "Yhteys ei toimi."
        }
    } catch (error: Exception) {
        // Any other failure, such as a malformed body, counts as the
        // server being unreachable.
        isOnline = false
        status = "Palvelimeen ei saada yhteyttä. Avauspyyntöjä ei jonoteta."
    }
}

/** The open button's work ("Avaa sulkeminen"); SyncPointAction launches it. */
suspend fun syncPoint(
    api: PorttiApi,
    point: Point,
    tokenState: MutableState<String?>,
    serverTimeState: MutableDoubleState,
    fetchedAtState: MutableLongState,
    pointsState: MutableState<List<Point>>,
    isOnlineState: MutableState<Boolean>,
    pendingClosePathState: MutableState<String?>,
    pendingCloseState: MutableState<String?>,
    statusState: MutableState<String>,
    isLoadingState: MutableState<Boolean>,
    vault: TokenVault,
) {
    val token by tokenState
    val serverTime by serverTimeState
    val fetchedAt by fetchedAtState
    val isOnline by isOnlineState
    var pendingClose by pendingCloseState
    var pendingClosePath by pendingClosePathState
    var status by statusState
    var isLoading by isLoadingState
    // Set first so the finally block clears it on every path, including the early return below.
    isLoading = true
    try {
        // Opens are refused, not queued, whenever the last refresh failed or no token is set.
        if (!isOnline || token == null) {
            status = "Palvelimeen ei saada yhteyttä. Avauspyyntöjä ei jonoteta."
            return
        }
        // Estimated offset of the server clock from this
        // phone's clock, anchored to the last refresh on
        // the monotonic clock.
        val phoneDrift = (serverTime + (SystemClock.elapsedRealtime() - fetchedAt) / 1000.0) - (System.currentTimeMillis() / 1000.0)
        // Sends the phone's uptime and the drift estimate along with the open request for this
        // point.
        val opening = api.request("/api/v1/access-points/${point.id}/open", token) {
            put("phone_uptime_ms", SystemClock.elapsedRealtime())
            put("phone_drift_s", phoneDrift)
        }
        // The 202 ApiException thrown here is caught by this function's own handler. Its message
        // becomes the status and no pending close is recorded.
        val requestId = try {
            opening.getString("request_id")
        } catch (error: JSONException) {
            // The request was accepted, so the point may
            // already be opening.
            throw ApiException(202, "Avauspyyntö lähti palvelimelle. Vahvistus ei kuitenkaan palautunut vielä. Tarkista varmuuden vuoksi pisteen tila ennen uutta yritystä.")
        }
        // Recorded before the refresh so the confirm buttons appear even if the refresh fails. The
        // close path uses the same point id as the open.
        pendingClose = requestId
        pendingClosePath = "/api/v1/access-points/${point.id}/close"
        status = "Avauspyyntö lähetetty."
        // A successful refresh leaves "Avauspyyntö lähetetty." in place, while a failed one
        // replaces it with the refresh's own message.
        porttiScreenRefresh(
            api, tokenState, pointsState, serverTimeState, fetchedAtState, isOnlineState, vault,
            pendingClosePathState, pendingCloseState, statusState
        )
    } catch (error: ApiException) {
        status = error.message ?: "Avauspyyntö epäonnistui."
    } catch (error: Exception) {
        status = "Avauspyyntö epäonnistui."
    } finally {
        // Runs even after the early return for offline or missing token.
        isLoading = false
    }
}

/**
 * Thin read and write helpers over the shared holders, for callers that hold the MutableState
 * itself rather than a delegated var.
 */
fun porttiScreenToken(token: MutableState<String?>) = token.value
fun porttiScreenBusy(busy: MutableState<Boolean>) = busy.value
fun porttiScreenStatus(status: MutableState<String>) = status.value
fun MutableState<Boolean>.porttiScreenSetBusy(busy: Boolean) { value = busy }
fun MutableState<String>.porttiScreenSetStatus(status: String) { value = status }
fun MutableState<String?>.porttiScreenSetToken(token: String?) { value = token }
fun MutableState<String>.porttiScreenSetPassword(password: String) { value = password }
fun MutableState<String>.porttiScreenSetOtp(otp: String) { value = otp }

// The fields as the sign-in sends them: the user name trimmed.
fun MutableState<String>.porttiScreenUsername() = value.trim()
/**
 * Password and code come back exactly as stored, with no trimming, matching what the sign-in
 * sends.
 */
fun MutableState<String>.porttiScreenPassword() = value
fun MutableState<String>.porttiScreenOtp() = value
