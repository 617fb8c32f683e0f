package fi.zensavio.portti

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** An answer outside 2xx, with the service's message; a service out of reach has none. */
class ApiException(val code: Int, message: String?) : Exception(message)

/**
 * The access service's HTTP/JSON client. A body makes the call a POST, no body a GET. The base URL
 * is the system property portti.baseUrl.
 */
class PorttiApi {
    private val baseUrl = System.getProperty("portti.baseUrl", "https://kulku.example")

    suspend fun request(path: String, token: String? = null, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val (code, text) = try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                status to stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            } catch (error: IOException) {
                throw ApiException(0, null)
            }
            if (code !in 200..299) {
                throw ApiException(code, runCatching { JSONObject(text).opt("message") as? String }.getOrNull())
            }
            JSONObject(text)
        }

    /** The body is the JSONObject that [build] fills. */
    suspend fun request(path: String, token: String?, build: JSONObject.() -> Unit): JSONObject =
        request(path, token, JSONObject().apply(build))
}
