// Stand-in for the app's backend, which is not part of this project: an HTTP server on this
// machine that answers the ShippoesService calls from what the app sends, keeping everything in
// memory. Part 1: sessions, visitors, OAuth (authorize, password grant, token info) and users.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class Backend(private val clientId: String) {
    class HttpException(val status: Int, val body: Any) : RuntimeException()

    class User(val id: Long, var visitorId: String?) {
        var name: String? = null
        var email: String? = null
        var password: String? = null
        var introduction: String? = null
        var avatarUrl: String? = null
        var place: String? = null
        var lang: String? = null
        var facebookId: String? = null
        var registrationToken: String? = null
    }

    private val ids = AtomicLong(0)
    private val sessions = mutableSetOf<String>()
    private val visitors = mutableMapOf<String, User>()
    private val users = mutableMapOf<Long, User>()
    private val tokens = mutableMapOf<String, Long>()
    private val renewTokens = mutableMapOf<String, Long>()
    private var server: HttpServer? = null

    /** The renewal token a password-reset mail to this address would carry (also in the log). */
    fun mailedRenewToken(email: String): String? =
        synchronized(this) { renewTokens.entries.lastOrNull { users[it.value]?.email == email }?.key }
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()

    fun start(port: Int): Backend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun serve(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (e: HttpException) {
            e.status to e.body
        }
        val bytes = when (body) {
            is Redirect -> {
                exchange.responseHeaders.add("Location", body.location)
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
                return
            }
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Redirect(val location: String)

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: String, val authorization: String?) {
        val json: JsonObject by lazy { if (body.isBlank()) JsonObject() else Gson().fromJson(body, JsonObject::class.java) }
        fun string(name: String): String? = json.get(name)?.takeIf { !it.isJsonNull }?.asString
    }

    private fun parseForm(s: String): Map<String, String> = s.split("&").filter { "=" in it }.associate {
        val (k, v) = it.split("=", limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun route(exchange: HttpExchange): Any {
        val uri = exchange.requestURI
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = Request(exchange.requestMethod, uri.rawPath.trim('/').split("/").map { URLDecoder.decode(it, "UTF-8") },
            uri.rawQuery?.let { parseForm(it) } ?: emptyMap(), body, exchange.requestHeaders.getFirst("Authorization"))
        val p = request.path
        return when {
            p == listOf("api", "v1", "sessions") && request.method == "POST" -> createSession(request)
            p == listOf("api", "v1", "visitors") && request.method == "POST" -> createVisitor(request)
            p == listOf("oauth", "authorize") -> authorize(request)
            p == listOf("oauth", "token") && request.method == "POST" -> passwordGrant(request)
            p == listOf("oauth", "token", "info") -> tokenInfo(request)
            p == listOf("api", "v1", "users") && request.method == "POST" -> createUser(request)
            p == listOf("api", "v1", "password_resets") && request.method == "POST" -> resetPassword(request)
            p.size == 4 && p.take(3) == listOf("api", "v1", "password_resets") && request.method == "PUT" -> changePassword(request, p[3])
            p == listOf("api", "v1", "registration_tokens") && request.method == "POST" -> registerDevice(request)
            p.size == 4 && p.take(3) == listOf("api", "v1", "users") && request.method == "DELETE" -> deleteUser(request, userOf(p[3]))
            p.size == 4 && p.take(3) == listOf("api", "v1", "users") && request.method == "GET" -> userJson(userOf(p[3]).also { authorized(request) })
            p.size == 4 && p.take(3) == listOf("api", "v1", "users") && request.method in setOf("PUT", "PATCH") -> modifyUser(request, userOf(p[3]))
            else -> throw HttpException(404, mapOf("error" to "not_found", "path" to uri.path))
        }
    }

    private fun checkClient(id: String?) {
        if (id != clientId) throw HttpException(401, mapOf("error" to "invalid_client"))
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun createSession(request: Request): Any {
        checkClient(request.string("client_id"))
        return mapOf("token" to newToken().also { sessions.add(it) })
    }

    private fun createVisitor(request: Request): Any {
        checkSession(request)
        val visitorId = UUID.randomUUID().toString()
        val user = User(ids.incrementAndGet(), visitorId)
        visitors[visitorId] = user
        users[user.id] = user
        return mapOf("visitor_id" to visitorId)
    }

    /** Implicit grant: answers with a redirect whose URL carries the access token. */
    private fun authorize(request: Request): Any {
        checkClient(request.query["client_id"])
        val claim = request.query["claim"]
        val user = when {
            claim != null -> facebookUser(claim, request.query["visitor_id"])
            else -> visitors[request.query["visitor_id"]] ?: throw HttpException(401, mapOf("error" to "invalid_visitor"))
        }
        val token = newToken()
        tokens[token] = user.id
        return Redirect("/oauth/token/info?access_token=$token")
    }

    private fun facebookUser(claim: String, visitorId: String?): User {
        val parts = claim.split(":")
        if (parts.size < 3 || parts[0] != "facebook") throw HttpException(401, mapOf("error" to "invalid_claim"))
        return users.values.firstOrNull { it.facebookId == parts[1] }
            ?: visitors[visitorId]?.also { it.facebookId = parts[1] }
            ?: throw HttpException(401, mapOf("error" to "invalid_claim"))
    }

    private fun passwordGrant(request: Request): Any {
        val params = request.query + parseForm(request.body)
        checkClient(params["client_id"])
        if (params["grant_type"] != "password") throw HttpException(400, mapOf("error" to "unsupported_grant_type"))
        val user = users.values.firstOrNull { it.email != null && it.email == params["username"] && it.password == params["password"] }
            ?: throw HttpException(401, mapOf("error" to "invalid_grant"))
        val token = newToken()
        tokens[token] = user.id
        return mapOf("access_token" to token, "token_type" to "bearer")
    }

    private fun tokenInfo(request: Request): Any {
        val token = request.query["access_token"] ?: request.authorization?.removePrefix("Bearer ")
        val userId = tokens[token] ?: throw HttpException(401, mapOf("error" to "invalid_token"))
        return mapOf("resource_owner_id" to userId)
    }

    /** The user whose bearer token came with the request; an unknown token answers 401. */
    private fun authorized(request: Request): User {
        val token = request.authorization?.removePrefix("Bearer ")
        return tokens[token]?.let { users[it] } ?: throw HttpException(401, mapOf("error" to "invalid_token"))
    }

    private fun userOf(id: String): User = id.toLongOrNull()?.let { users[it] } ?: throw HttpException(404, mapOf("error" to "not_found"))

    /** Sign-up turns the caller's visitor user into a registered user, keeping its id. */
    private fun createUser(request: Request): Any {
        val user = authorized(request)
        if (user.visitorId != request.string("visitor_id")) throw HttpException(403, mapOf("error" to "forbidden"))
        val email = request.string("email")
        if (users.values.any { it !== user && it.email == email }) {
            throw HttpException(422, mapOf("error" to "ActiveRecord::RecordNotUnique"))
        }
        user.name = request.string("name")
        user.email = email
        user.password = request.string("password")
        return userJson(user)
    }

    private fun checkSession(request: Request) {
        checkClient(request.string("client_id"))
        if (!sessions.remove(request.string("token"))) throw HttpException(401, mapOf("error" to "invalid_session"))
    }

    /** Would mail a renewal link to the address; the token goes to the log instead. */
    private fun resetPassword(request: Request): Any {
        checkSession(request)
        val email = request.string("email")
        val user = users.values.firstOrNull { it.email != null && it.email == email } ?: throw HttpException(404, mapOf("error" to "not_found"))
        val renew = newToken()
        renewTokens[renew] = user.id
        println("Backend stand-in: password renewal for $email: $renew")
        return emptyMap<String, Any>()
    }

    private fun changePassword(request: Request, renew: String): Any {
        checkSession(request)
        val user = renewTokens.remove(renew)?.let { users[it] } ?: throw HttpException(404, mapOf("error" to "not_found"))
        user.password = request.string("password")
        return emptyMap<String, Any>()
    }

    private fun registerDevice(request: Request): Any {
        authorized(request).registrationToken = request.string("token")
        return emptyMap<String, Any>()
    }

    private fun deleteUser(request: Request, user: User): Any {
        if (authorized(request) !== user) throw HttpException(403, mapOf("error" to "forbidden"))
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        return emptyMap<String, Any>()
    }

    /** Only the user may change itself; keys that are sent replace the stored values. */
    private fun modifyUser(request: Request, user: User): Any {
        if (authorized(request) !== user) throw HttpException(403, mapOf("error" to "forbidden"))
        val email = request.string("email")
        if (email != null && users.values.any { it !== user && it.email == email }) {
            throw HttpException(422, mapOf("error" to "ActiveRecord::RecordNotUnique"))
        }
        request.json.keySet().forEach { key ->
            val value = request.string(key)
            when (key) {
                "name" -> user.name = value
                "email" -> user.email = value
                "introduction" -> user.introduction = value
                "place" -> user.place = value
                "lang" -> user.lang = value
            }
        }
        return emptyMap<String, Any>()
    }

    private fun userJson(user: User): Map<String, Any?> = mapOf(
        "id" to user.id, "name" to user.name, "email" to user.email, "introduction" to user.introduction,
        "avatar_url" to user.avatarUrl, "visitor_id" to user.visitorId, "following_count" to 0, "place" to user.place
    )
}
