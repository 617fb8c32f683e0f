/*
 * Logs in with the entered username, password and one-time code, then stores the returned token in
 * both the vault and the token state. Any failure becomes a message in the status state instead.
 * The busy flag is set first and cleared in finally, so it drops on success and on every failure.
 */
package fi.zensavio.portti

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun login(
    api: PorttiApi,
    vault: TokenVault,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    otp: MutableState<String>,
    token: MutableState<String?>,
) {
    busy.porttiScreenSetBusy(true)
    status.porttiScreenSetStatus("")
    try {
        val body = JSONObject()
            .put("username", username.porttiScreenUsername())
            .put("password", password.porttiScreenPassword())
            .put("otp", otp.porttiScreenOtp())
        val data = api.request("/api/v1/login", body = body)
        val tok = data.getString("token")
        vault.save(tok)
        token.porttiScreenSetToken(tok)
        // Password and OTP are cleared only after the token is saved, so a failed attempt leaves
        // them in place for a retry.
        password.porttiScreenSetPassword("")
        otp.porttiScreenSetOtp("")
    } catch (e: ApiException) {
        status.porttiScreenSetStatus(e.message ?: "Kirjautuminen epäonnistui.")
    } catch (e: Exception) {
        // Network errors and a response without a token field both land here, since getString
        // throws JSONException.
        status.porttiScreenSetStatus("Kirjautuminen ei onnistunut. Tarkista verkkoyhteys.")
    } finally {
        busy.porttiScreenSetBusy(false)
    }
}
