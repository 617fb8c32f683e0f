// A stand-in for the access service, not the service itself: enough of its HTTP/JSON API for the
// app's calls, on a loopback port, with users and access points read from portti-data.json beside
// this file and all state in memory.
package fi.zensavio.portti

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PorttiStub(port: Int = 0) : AutoCloseable {
    private val data = JSONObject(File("stubs/portti-data.json").readText())
    private val users = data.getJSONArray("users").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val points = data.getJSONArray("points").let { a -> List(a.length()) { a.getJSONObject(it) } }
    private val challenges = mutableMapOf<String, JSONObject>()
    private val tokens = mutableSetOf<String>()
    private val opens = mutableMapOf<String, String>()
    private val commands = mutableMapOf<String, JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use(::handle) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, answer) = synchronized(this) {
            answer(exchange.requestMethod, exchange.requestURI.path, body, token)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun message(code: Int, text: String) = code to JSONObject().put("message", text)

    private fun user(body: JSONObject) = users.firstOrNull {
        it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
    }

    private fun session(): Pair<Int, JSONObject> {
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to JSONObject().put("token", token)
    }

    private fun answer(method: String, path: String, body: JSONObject, token: String?): Pair<Int, JSONObject> {
        val parts = path.removePrefix("/api/v1/").split("/")
        when ("$method $path") {
            "POST /api/v1/auth/login" -> {
                val user = user(body) ?: return message(401, "Väärä käyttäjätunnus tai salasana.")
                val challenge = UUID.randomUUID().toString()
                challenges[challenge] = user
                return 200 to JSONObject().put("challenge_token", challenge)
            }
            "POST /api/v1/auth/login/totp" -> {
                val user = challenges[body.optString("challenge_token")] ?: return message(401, "Kirjautuminen vanheni. Aloita alusta.")
                if (user.getString("code") != body.optString("totp_code")) return message(401, "Väärä mobiilikoodi.")
                challenges.values.remove(user)
                return session()
            }
            "POST /api/v1/login" -> {
                val user = user(body) ?: return message(401, "Väärä käyttäjätunnus tai salasana.")
                if (user.getString("code") != body.optString("otp")) return message(401, "Väärä mobiilikoodi.")
                return session()
            }
        }
        if (token !in tokens) return message(401, "Kirjaudu sisään.")
        if (path == "/api/v1/auth/logout" || "$method $path" == "POST /api/v1/logout") {
            tokens -= token!!
            return 200 to JSONObject()
        }
        if ("$method $path" == "GET /api/v1/access-points") {
            val list = points.map { point ->
                JSONObject(point.toString()).put("status", if (point.getString("state") == "open") "Auki" else "Suljettu")
            }
            return 200 to JSONObject().put("points", JSONArray(list)).put("server_time", System.currentTimeMillis() / 1000.0)
        }
        if (method == "GET" && parts.size == 2 && parts[0] == "commands") {
            return commands[parts[1]]?.let { 200 to it } ?: message(404, "Pyyntöä ei löydy.")
        }
        if (method != "POST" || parts.size != 3 || parts[0] != "access-points") return message(404, "Osoitetta ei löydy.")
        val point = points.firstOrNull { it.getString("id") == parts[1] } ?: return message(404, "Pistettä ei löydy.")
        return when (parts[2]) {
            "open" -> {
                if (!point.getBoolean("can_open")) return message(403, "Sinulla ei ole oikeutta avata tätä pistettä.")
                val requestId = UUID.randomUUID().toString()
                point.put("state", "open")
                opens[parts[1]] = requestId
                commands[requestId] = JSONObject().put("status", "accepted").put("message", "Avaus hyväksytty.")
                200 to JSONObject().put("request_id", requestId)
            }
            "close" -> {
                if (opens[parts[1]]?.let { "$it:close" } != body.optString("request_id")) {
                    return message(409, "Sulkeminen ei vastaa avauspyyntöä.")
                }
                point.put("state", "closed")
                opens -= parts[1]
                200 to JSONObject()
            }
            else -> message(404, "Osoitetta ei löydy.")
        }
    }
}
