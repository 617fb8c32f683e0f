/*
 * Fetches the command status for the stored request id and shows its message. An accepted or
 * failed status clears both pending values, and any exception shows a fixed message while leaving
 * them set.
 */
package fi.zensavio.portti

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun confirmUncertainPoint(
    api: PorttiApi,
    uncertainRequest: MutableState<String?>,
    token: MutableState<String>,
    status: MutableState<String>,
    uncertainPoint: MutableState<String?>,
) {
    try {
        val response: JSONObject = api.request("/api/v1/commands/${uncertainRequest.value}", token.value)
        status.value = response.getString("message")
        // Any other status leaves the request and point set, so a later call polls the same
        // command again.
        if (response.getString("status") in listOf("accepted", "failed")) {
            uncertainPoint.value = null
            uncertainRequest.value = null
        }
    } catch (_: Exception) {
        status.value = "Tulosta ei saatu vahvistettua. Tarkista kohde paikan päällä."
    }
}
