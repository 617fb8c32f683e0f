/*
 * Asks the server to end the session with the current token, then always runs the local sign-out
 * on the vault and screen states.
 */
package fi.zensavio.portti

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun logout(
    api: PorttiApi,
    token: MutableState<String?>,
    vault: TokenVault,
    points: MutableState<List<Point>>,
    online: MutableState<Boolean>,
    uncertainPoint: MutableState<String?>,
    uncertainRequest: MutableState<String?>,
) {
    try {
        // The token is read here, before porttiScreenSignOut runs, and an empty JSON object is the
        // body.
        api.request("/api/v1/logout", token = porttiScreenToken(token), body = JSONObject())
    } catch (e: Exception) {
        // Paikallinen uloskirjautuminen tehdään, vaikka palvelinkutsu epäonnistuisi.
    }
    porttiScreenSignOut(vault, token, points, online, uncertainPoint, uncertainRequest)
}
