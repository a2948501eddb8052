// Stand-in for the app's backend, which is not part of this project: an HTTP server on this
// machine that answers the ShippoesService calls from what the app sends, keeping everything in
// memory: sessions, visitors, OAuth (authorize, password grant, token info), users, blocks, books,
// follows, bookshelves, daily reports, posts, comments, likes, activities, notifications, missing-pet
// boards and areas. Media sent as data URIs are kept and served back under /media/<id>.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Every request runs serve under the Backend's own lock, so request handling never interleaves.
 * Route checks the fixed account and OAuth paths first, and content then tries the media path,
 * which needs no token. After that, content authorizes the bearer token and offers the request to
 * the book, post, notice and missing-pet route groups in turn, the first match winning; an
 * unmatched path answers 404. Handlers fail by throwing HttpException, which serve turns into that
 * status and JSON body, while a Redirect becomes a 302 and Media is sent as raw bytes. Call start
 * before requests, since store builds media URLs from the base it sets.
 */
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
        var accountId: String? = null
        var latitude: Double? = null
        var longitude: Double? = null
        var readNotificationId: Long? = null
        /** The kinds of notification the user muted. */
        val notificationFilter = mutableMapOf("favorite" to false, "comment" to false, "reply" to false, "follow" to false)
    }

    /** A notebook, a pet book or a tag book; values are kept under the JSON keys the app reads. */
    class Book(val id: Long, val type: String, val ownerId: Long?) {
        val identifier: String = UUID.randomUUID().toString().replace("-", "").take(12)
        val values = mutableMapOf<String, Any?>()
        val followers = linkedSetOf<Long>()
        val createdAt = Date()
    }

    class Post(val id: Long, val userId: Long, val bookIds: MutableList<Long>) {
        val uuid: String = UUID.randomUUID().toString()
        val values = mutableMapOf<String, Any?>()
        val likes = linkedMapOf<Long, Long>() // user id to like id
        var shares = 0
        val createdAt = Date()
    }

    class Comment(val id: Long, val postId: Long, val userId: Long, var description: String?, val replyUserId: Long?) {
        val createdAt = Date()
    }

    class Activity(val id: Long, val actorId: Long, val ownerId: Long?, val type: String, val path: String, val description: String) {
        val createdAt = Date()
    }

    class Missing(val id: Long, val petId: Long, val userId: Long) {
        var state = "open"
        val values = mutableMapOf<String, Any?>()
        val messages = mutableListOf<Map<String, Any?>>()
    }

    class Block(val id: Long, val userId: Long, val blockedId: Long)

    class Media(val mime: String, val bytes: ByteArray)

    private val ids = AtomicLong(0)
    private val sessions = mutableSetOf<String>()
    private val visitors = mutableMapOf<String, User>()
    private val users = mutableMapOf<Long, User>()
    private val tokens = mutableMapOf<String, Long>()
    private val renewTokens = mutableMapOf<String, Long>()
    private val books = linkedMapOf<Long, Book>()
    private val posts = linkedMapOf<Long, Post>()
    private val comments = linkedMapOf<Long, Comment>()
    private val activities = mutableListOf<Activity>()
    private val missings = linkedMapOf<Long, Missing>()
    private val blocks = mutableListOf<Block>()
    private val media = mutableMapOf<Long, Media>()
    private var server: HttpServer? = null
    private var base = ""

    /** How many books one user may follow; following past it answers 422 USER_FOLLOWS_LIMIT. */
    var followsLimit = 1000

    /** Short texts the daily report takes its knowledge section from, one a day in turn. */
    val knowledge = mutableListOf(
        "A dog's nose print is as unique as a human fingerprint.",
        "Cats spend about two thirds of the day asleep.",
        "Dogs sweat mainly through the pads of their paws.")

    /** What the server passed on to Facebook for a post, as "audience: text" (Facebook is not reached from here). */
    val facebookShares = mutableListOf<String>()

    /** The renewal token a password-reset mail to this address would carry (also in the log). */
    fun mailedRenewToken(email: String): String? =
        synchronized(this) { renewTokens.entries.lastOrNull { users[it.value]?.email == email }?.key }
    private val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()

    fun start(port: Int): Backend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> synchronized(this) { serve(exchange) } }
        http.start()
        server = http
        base = "http://127.0.0.1:$port/"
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
            is Media -> body.bytes
            else -> gson.toJson(body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", if (body is Media) body.mime else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Redirect(val location: String)

    private class Request(val method: String, val path: List<String>, val query: Map<String, String>, val body: String, val authorization: String?) {
        val json: JsonObject by lazy { if (body.isBlank()) JsonObject() else Gson().fromJson(body, JsonObject::class.java) }
        fun string(name: String): String? = json.get(name)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.asString
        fun double(name: String): Double? = string(name)?.toDoubleOrNull() ?: query[name]?.toDoubleOrNull()
        fun long(name: String): Long? = string(name)?.toLongOrNull() ?: query[name]?.toLongOrNull()

        /** The path's values when it has the given method and shape ("{x}" matches any one segment). */
        fun match(verb: String, pattern: String): Map<String, String>? {
            val parts = pattern.split("/")
            if (verb != method || parts.size != path.size) return null
            val values = mutableMapOf<String, String>()
            for ((part, value) in parts.zip(path)) {
                if (part.startsWith("{")) values[part.trim('{', '}')] = value else if (part != value) return null
            }
            return values
        }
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
            p == listOf("api", "v1", "users", "authorized") && request.method == "POST" -> linkFacebook(request)
            p == listOf("api", "v1", "users", "search") -> searchUsers(request)
            p == listOf("api", "v1", "password_resets") && request.method == "POST" -> resetPassword(request)
            p.size == 4 && p.take(3) == listOf("api", "v1", "password_resets") && request.method == "PUT" -> changePassword(request, p[3])
            p == listOf("api", "v1", "registration_tokens") && request.method == "POST" -> registerDevice(request)
            p.size == 4 && p.take(3) == listOf("api", "v1", "users") && request.method == "DELETE" -> deleteUser(request, userOf(p[3]))
            p.size == 4 && p.take(3) == listOf("api", "v1", "users") && request.method == "GET" -> userJson(userOf(p[3]).also { authorized(request) })
            p.size == 4 && p.take(3) == listOf("api", "v1", "users") && request.method in setOf("PUT", "PATCH") -> modifyUser(request, userOf(p[3]))
            else -> content(request) ?: throw HttpException(404, mapOf("error" to "not_found", "path" to uri.path))
        }
    }

    /** The reply for a value another record holds, with the code the app reads. */
    private fun notUnique() = HttpException(422, mapOf("code" to "ActiveRecord::RecordNotUnique", "error_code" to "ActiveRecord::RecordNotUnique"))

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
            throw notUnique()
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
            throw notUnique()
        }
        request.json.keySet().forEach { key ->
            val value = request.string(key)
            when (key) {
                "name" -> user.name = value
                "email" -> user.email = value
                "introduction" -> user.introduction = value
                "place" -> user.place = value
                "lang" -> user.lang = value
                "account_id" -> user.accountId = value
                "avatar" -> user.avatarUrl = value?.let { store(it) }
                "latitude" -> user.latitude = value?.toDoubleOrNull()
                "longitude" -> user.longitude = value?.toDoubleOrNull()
            }
        }
        return emptyMap<String, Any>()
    }

    private fun userJson(user: User, withBooks: Boolean = true): Map<String, Any?> = mapOf(
        "id" to user.id, "name" to user.name, "email" to user.email, "introduction" to user.introduction,
        "avatar_url" to user.avatarUrl, "account_id" to user.accountId, "visitor_id" to user.visitorId,
        "following_count" to books.values.count { user.id in it.followers }, "place" to user.place,
        "latitude" to user.latitude, "longitude" to user.longitude,
        "books" to if (withBooks) books.values.filter { it.ownerId == user.id }.map { bookJson(it, null, false) } else null
    )

    /** Links the caller's visitor user to a Facebook identity (sign-up with Facebook). */
    private fun linkFacebook(request: Request): Any {
        val user = authorized(request)
        val claim = request.string("claim") ?: throw HttpException(422, mapOf("error" to "invalid_claim"))
        if (user.visitorId != request.string("visitor_id")) throw HttpException(403, mapOf("error" to "forbidden"))
        val parts = claim.split(":")
        if (parts.size < 3 || parts[0] != "facebook") throw HttpException(401, mapOf("error" to "invalid_claim"))
        if (users.values.any { it !== user && it.facebookId == parts[1] }) {
            throw notUnique()
        }
        user.facebookId = parts[1]
        return userJson(user)
    }

    private fun searchUsers(request: Request): Any {
        authorized(request)
        val name = request.query["name"].orEmpty()
        return page(users.values.filter { it.name?.contains(name, ignoreCase = true) == true }, request) { it.id }.map { userJson(it, false) }
    }

    // media

    /** Keeps the bytes of a data URI ("data:<mime>;base64,<data>", line breaks allowed) and gives the URL it is served at. */
    private fun store(dataUri: String): String {
        if (!dataUri.startsWith("data:")) return dataUri
        val mime = dataUri.substringAfter("data:").substringBefore(";")
        val bytes = Base64.getDecoder().decode(dataUri.substringAfter(",").filterNot { it.isWhitespace() })
        val id = ids.incrementAndGet()
        media[id] = Media(mime, bytes)
        return "${base}media/$id"
    }

    // paging, places

    /** Newest first by the given id: items below less_than_id, or the 1-based page, per_page of them. */
    private fun <T> page(items: Collection<T>, request: Request, id: (T) -> Long): List<T> {
        val perPage = request.query["per_page"]?.toIntOrNull() ?: 20
        val sorted = items.sortedByDescending(id)
        val lessThan = request.query["less_than_id"]?.toLongOrNull()
        if (lessThan != null) return sorted.filter { id(it) < lessThan }.take(perPage)
        val page = request.query["page"]?.toIntOrNull() ?: 1
        return sorted.drop((page - 1) * perPage).take(perPage)
    }

    /** Whether the place lies within the request's latitude, longitude and within (km, 10 when not sent). */
    private fun near(request: Request, latitude: Double?, longitude: Double?): Boolean {
        val lat = request.query["latitude"]?.toDoubleOrNull() ?: return false
        val lng = request.query["longitude"]?.toDoubleOrNull() ?: return false
        if (latitude == null || longitude == null) return false
        return distanceKm(lat, lng, latitude, longitude) <= (request.query["within"]?.toIntOrNull() ?: 10)
    }

    private fun content(request: Request): Any? {
        request.match("GET", "media/{id}")?.let { return media[it["id"]!!.toLong()] ?: throw HttpException(404, mapOf("error" to "not_found")) }
        val user = authorized(request)
        val r = request
        r.match("GET", "api/v1/users/{id}/books")?.let { m ->
            return page(books.values.filter { it.ownerId == m["id"]!!.toLong() }, r) { it.id }.map { bookJson(it, user) }
        }
        r.match("GET", "api/v1/users/{id}/following_books")?.let { m ->
            return page(books.values.filter { m["id"]!!.toLong() in it.followers }, r) { it.id }.map { bookJson(it, user) }
        }
        r.match("GET", "api/v1/blocks")?.let {
            return page(blocks.filter { it.userId == user.id }, r) { it.id }.map { mapOf("id" to it.id, "user" to users[it.blockedId]?.let { u -> userJson(u, false) }) }
        }
        r.match("POST", "api/v1/blocks")?.let {
            val blocked = r.long("user_id")?.let { id -> users[id] } ?: throw HttpException(404, mapOf("error" to "not_found"))
            if (blocks.none { it.userId == user.id && it.blockedId == blocked.id }) blocks.add(Block(ids.incrementAndGet(), user.id, blocked.id))
            return emptyMap<String, Any>()
        }
        r.match("DELETE", "api/v1/blocks/{id}")?.let { m ->
            if (!blocks.removeAll { it.id == m["id"]!!.toLong() && it.userId == user.id }) throw HttpException(404, mapOf("error" to "not_found"))
            return emptyMap<String, Any>()
        }
        bookRoutes(r, user)?.let { return it }
        postRoutes(r, user)?.let { return it }
        noticeRoutes(r, user)?.let { return it }
        return missingRoutes(r, user)
    }

    // books

    private fun bookOf(id: String?): Book = id?.toLongOrNull()?.let { books[it] } ?: throw HttpException(404, mapOf("error" to "not_found"))

    private fun owned(book: Book, user: User): Book = book.also { if (it.ownerId != user.id) throw HttpException(403, mapOf("error" to "forbidden")) }

    private val imageKeys = setOf("icon", "cover", "size_image", "side_image", "chara_image")
    private val classifications = mapOf("1" to "dog", "2" to "cat")

    /** Sets the sent keys: images become stored media under "<key>_url", and null clears a value. */
    private fun edit(book: Book, request: Request) {
        for (key in request.json.keySet()) {
            val value = request.string(key)
            when (key) {
                in imageKeys -> book.values["${key}_url"] = value?.let { store(it) }
                "pet_classification_id" -> book.values["classification"] = value?.let { mapOf("id" to it.toLong(), "name" to classifications[it], "kind" to classifications[it]) }
                "weight", "length" -> book.values[key] = value?.toDoubleOrNull()
                "microchip" -> { book.values[key] = value; book.values["has_microchip"] = !value.isNullOrEmpty() }
                "type" -> Unit
                else -> book.values[key] = value
            }
        }
    }

    private val hotVideos by lazy { Book(ids.incrementAndGet(), "hot_video", null).also { it.values["name"] = "Hot videos"; books[it.id] = it } }

    private fun bookPosts(book: Book) = posts.values.filter { book.id in it.bookIds }

    private fun bookJson(book: Book, viewer: User?, withPosts: Boolean = true): Map<String, Any?> = book.values + mapOf(
        "id" to book.id, "identifier" to book.identifier, "type" to book.type, "followed" to (viewer?.id in book.followers),
        "followers_count" to book.followers.size, "posts_count" to bookPosts(book).size, "user_id" to book.ownerId,
        "user" to book.ownerId?.let { users[it] }?.let { userJson(it, false) },
        "latest_posts" to if (withPosts) bookPosts(book).sortedByDescending { it.id }.take(3).map { postJson(it, viewer, false) } else null
    )

    private fun createBook(request: Request, user: User, type: String): Any {
        val book = Book(ids.incrementAndGet(), type, user.id)
        if (type == "pet") book.values["state"] = "alive"
        edit(book, request)
        books[book.id] = book
        return bookJson(book, user)
    }

    private fun tagBook(tag: String): Book =
        books.values.firstOrNull { it.type == "tag" && it.values["name"] == tag }
            ?: Book(ids.incrementAndGet(), "tag", null).also { it.values["name"] = tag; books[it.id] = it }

    private fun bookRoutes(r: Request, user: User): Any? {
        r.match("GET", "api/v1/books/search")?.let {
            val query = r.query["query"].orEmpty().removePrefix("#")
            return page(books.values.filter { it.type == r.query["type"] && (it.values["name"] as String?)?.contains(query, ignoreCase = true) == true }, r) { it.id }
                .map { bookJson(it, user) }
        }
        r.match("GET", "api/v1/pets/search")?.let {
            return page(petsNear(r), r) { it.id }.map { bookJson(it, user) }
        }
        r.match("GET", "api/v1/books")?.let {
            return books.values.filter { it.type == r.query["type"] && it.identifier == r.query["identifier"] }.map { bookJson(it, user) }
        }
        r.match("GET", "api/v1/tags/{tag}")?.let { m ->
            return books.values.firstOrNull { it.type == "tag" && it.values["name"] == m["tag"] }?.let { bookJson(it, user) }
                ?: throw HttpException(404, mapOf("error" to "not_found"))
        }
        r.match("POST", "api/v1/books")?.let { return createBook(r, user, "notebook") }
        r.match("POST", "api/v1/pets")?.let { return createBook(r, user, "pet") }
        r.match("PUT", "api/v1/pets/{id}/state")?.let { m ->
            owned(bookOf(m["id"]), user).values["state"] = r.string("state")
            return emptyMap<String, Any>()
        }
        r.match("GET", "api/v1/books/{id}/followers")?.let { m ->
            return page(bookOf(m["id"]).followers.mapNotNull { users[it] }, r) { it.id }.map { userJson(it, false) }
        }
        r.match("POST", "api/v1/follows")?.let {
            val followed = r.json.getAsJsonArray("ids")?.map { bookOf(it.asString) } ?: emptyList()
            val count = books.values.count { user.id in it.followers } + followed.count { user.id !in it.followers }
            if (count > followsLimit) {
                throw HttpException(422, mapOf("code" to "USER_FOLLOWS_LIMIT", "error_code" to "USER_FOLLOWS_LIMIT", "error_message" to "follows limit"))
            }
            for (book in followed) {
                if (book.followers.add(user.id) && book.ownerId != null) {
                    notify(user, book.ownerId, "follow", "/api/v1/${if (book.type == "pet") "pets" else "books"}/${book.id}",
                        "${user.name} followed ${book.values["name"]}.")
                }
            }
            return emptyMap<String, Any>()
        }
        r.match("DELETE", "api/v1/follows/{id}")?.let { m ->
            bookOf(m["id"]).followers.remove(user.id)
            return emptyMap<String, Any>()
        }
        r.match("DELETE", "api/v1/books/{id}")?.let { m ->
            val book = owned(bookOf(m["id"]), user)
            books.remove(book.id)
            posts.values.forEach { it.bookIds.remove(book.id) }
            return emptyMap<String, Any>()
        }
        for (target in listOf("books", "pets")) {
            r.match("GET", "api/v1/$target/{id}")?.let { m -> return bookJson(bookOf(m["id"]), user) }
            r.match("PUT", "api/v1/$target/{id}")?.let { m ->
                edit(owned(bookOf(m["id"]), user), r)
                return emptyMap<String, Any>()
            }
        }
        r.match("GET", "api/v1/bookshelves")?.let { return shelves(user) }
        r.match("GET", "api/v1/bookshelves/{code}")?.let { m ->
            return shelves(user)[m["code"]!!.removeSuffix("s")] ?: throw HttpException(404, mapOf("error" to "not_found"))
        }
        r.match("GET", "api/v1/daily_reports")?.let { return dailyReport(user) }
        return null
    }

    /** Most liked first, the newer first among equals. */
    private fun popularity(post: Post) = post.likes.size * 1_000_000L + post.id

    /** Newest pet books, the tags most posted with, and the books most followed. */
    private fun shelves(user: User): Map<String, Any?> {
        fun shelf(code: String, name: String, list: List<Book>) = mapOf("code" to code, "name" to name, "books" to list.take(20).map { bookJson(it, user) })
        return mapOf(
            "hot_posts" to posts.values.sortedByDescending { popularity(it) }.take(10).map { postJson(it, user, false) },
            "newbie" to shelf("newbie", "New books", books.values.filter { it.type == "pet" }.sortedByDescending { it.id }),
            "popular_tag" to shelf("popular_tag", "Popular tags", books.values.filter { it.type == "tag" }.sortedByDescending { bookPosts(it).size }),
            "recommend" to shelf("recommend", "Recommended", books.values.filter { it.type == "pet" || it.type == "notebook" }.sortedByDescending { it.followers.size })
        )
    }

    /** Today's report: the shelves, the most followed pet, the most liked videos, a poem from the most liked post and a piece of knowledge. */
    private fun dailyReport(user: User): Any {
        // The report is made once the server holds a post and a video to show in it.
        val popular = posts.values.maxByOrNull { popularity(it) } ?: throw HttpException(404, mapOf("error" to "no_posts"))
        if (posts.values.none { it.values["video_url"] != null }) throw HttpException(404, mapOf("error" to "no_videos"))
        val pet = books.values.filter { it.type == "pet" }.maxByOrNull { it.followers.size }
        val day = (System.currentTimeMillis() / 86_400_000).toInt()
        return shelves(user) + mapOf(
            "pickup" to pet?.let { mapOf("id" to it.id, "name" to it.values["name"], "icon_url" to it.values["icon_url"],
                "description" to it.values["description"], "user" to it.ownerId?.let { o -> users[o] }?.let { u -> userJson(u, false) }, "created_at" to it.createdAt) },
            "hot_videos" to posts.values.filter { it.values["video_url"] != null }.sortedByDescending { it.likes.size }.take(10).map { postJson(it, user) },
            "poem" to postJson(popular, user, false),
            "knowledge" to mapOf("id" to day % knowledge.size + 1L, "content" to knowledge[day % knowledge.size])
        )
    }

    // posts, comments, likes

    private fun postOf(id: String?): Post = id?.toLongOrNull()?.let { posts[it] } ?: throw HttpException(404, mapOf("error" to "not_found"))

    private fun postJson(post: Post, viewer: User?, withComments: Boolean = true): Map<String, Any?> = post.values + mapOf(
        "id" to post.id, "uuid" to post.uuid, "user_id" to post.userId, "user" to users[post.userId]?.let { userJson(it, false) },
        "comment_count" to comments.values.count { it.postId == post.id }, "page_id" to post.id, "page_comment" to post.values["description"],
        "favorite_id" to viewer?.let { post.likes[it.id] }, "like_count" to post.likes.size, "liked" to (viewer?.id in post.likes),
        "created_at" to post.createdAt, "books" to post.bookIds.mapNotNull { books[it] }.map { bookJson(it, viewer, false) },
        "latest_comments" to if (withComments) comments.values.filter { it.postId == post.id }.sortedByDescending { it.id }.take(3).map { commentJson(it) } else null
    )

    private fun commentJson(comment: Comment): Map<String, Any?> = mapOf(
        "id" to comment.id, "user" to users[comment.userId]?.let { userJson(it, false) }, "description" to comment.description,
        "reply_user" to comment.replyUserId?.let { users[it] }?.let { userJson(it, false) }, "created_at" to comment.createdAt
    )

    /** Sets the post's sent keys (null clears); book_ids replace the books the user chose, tags in the description add tag books. */
    private fun editPost(post: Post, request: Request) {
        for (key in request.json.keySet()) {
            when (key) {
                "image", "video" -> post.values["${key}_url"] = request.string(key)?.let { store(it) }
                "latitude", "longitude" -> post.values[key] = request.string(key)?.toDoubleOrNull()
                "pictured_at" -> post.values[key] = request.string(key)?.let { if (it.length == 10) it + "T00:00:00.000Z" else it }
                "book_ids" -> request.json.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.let { ids ->
                    post.bookIds.retainAll { books[it]?.type == "tag" }
                    post.bookIds.addAll(0, ids.map { bookOf(it.asString).id })
                }
                "description", "place" -> post.values[key] = request.string(key)
            }
        }
        post.bookIds.removeAll { books[it]?.type == "tag" }
        Regex("[#＃]([^\\s#＃]+)").findAll(post.values["description"] as String? ?: "").forEach { post.bookIds.add(tagBook(it.groupValues[1]).id) }
    }

    private fun shareToFacebook(post: Post, share: JsonObject) = share.getAsJsonObject("facebook")?.let {
        facebookShares.add("${it.get("privacy")?.asString}: ${it.get("description")?.asString ?: post.values["description"]}")
    }

    private fun notify(actor: User, ownerId: Long, type: String, path: String, description: String) {
        activities.add(Activity(ids.incrementAndGet(), actor.id, ownerId.takeIf { it != actor.id && users[it]?.notificationFilter?.get(type) != true }, type, path, description))
    }

    private fun blockedBy(user: User) = blocks.filter { it.userId == user.id }.map { it.blockedId }.toSet()

    private fun postRoutes(r: Request, user: User): Any? {
        val visible = posts.values.filter { it.userId !in blockedBy(user) }
        r.match("GET", "api/v1/posts")?.let { return page(visible, r) { it.id }.map { postJson(it, user) } }
        r.match("GET", "api/v1/posts/timeline")?.let {
            val followed = books.values.filter { user.id in it.followers }.map { it.id }.toSet()
            return page(visible.filter { p -> p.bookIds.any { it in followed } }, r) { it.id }.map { postJson(it, user) }
        }
        r.match("GET", "api/v1/posts/favorites")?.let {
            return page(visible.filter { user.id in it.likes }, r) { it.likes[user.id]!! }.map { postJson(it, user) }
        }
        r.match("GET", "api/v1/posts/search")?.let {
            return page(visible.filter { near(r, it.values["latitude"] as Double?, it.values["longitude"] as Double?) }, r) { it.id }.map { postJson(it, user) }
        }
        r.match("GET", "api/v1/books/{id}/posts")?.let { m ->
            val book = bookOf(m["id"])
            return page(visible.filter { book.id in it.bookIds }, r) { it.id }.map { postJson(it, user) }
        }
        r.match("GET", "api/v1/posts/uuid/{uuid}")?.let { m ->
            return posts.values.firstOrNull { it.uuid == m["uuid"] }?.let { postJson(it, user) } ?: throw HttpException(404, mapOf("error" to "not_found"))
        }
        r.match("POST", "api/v1/posts")?.let {
            val post = Post(ids.incrementAndGet(), user.id, mutableListOf())
            editPost(post, r)
            if (post.bookIds.none { books[it]?.ownerId == user.id }) throw HttpException(422, mapOf("error" to "no_book"))
            // Videos also go into the server's own hot-video book, which Today's hot videos open.
            if (post.values["video_url"] != null) post.bookIds.add(hotVideos.id)
            posts[post.id] = post
            r.json.getAsJsonObject("share")?.let { shareToFacebook(post, it) }
            return postJson(post, user)
        }
        r.match("GET", "api/v1/posts/{id}")?.let { m -> return postJson(postOf(m["id"]), user) }
        r.match("PUT", "api/v1/posts/{id}")?.let { m ->
            val post = postOf(m["id"])
            if (post.userId != user.id) throw HttpException(403, mapOf("error" to "forbidden"))
            editPost(post, r)
            return emptyMap<String, Any>()
        }
        r.match("DELETE", "api/v1/posts/{id}")?.let { m ->
            val post = postOf(m["id"])
            if (post.userId != user.id) throw HttpException(403, mapOf("error" to "forbidden"))
            posts.remove(post.id)
            comments.values.removeAll { it.postId == post.id }
            return emptyMap<String, Any>()
        }
        r.match("POST", "api/v1/posts/{id}/favorite")?.let { m ->
            val post = postOf(m["id"])
            if (user.id !in post.likes) {
                post.likes[user.id] = ids.incrementAndGet()
                notify(user, post.userId, "favorite", "/api/v1/posts/${post.id}", "${user.name} liked your post.")
            }
            return emptyMap<String, Any>()
        }
        r.match("DELETE", "api/v1/posts/{id}/favorite")?.let { m ->
            postOf(m["id"]).likes.remove(user.id)
            return emptyMap<String, Any>()
        }
        r.match("POST", "api/v1/posts/{id}/share")?.let { m ->
            shareToFacebook(postOf(m["id"]).also { it.shares++ }, r.json)
            return emptyMap<String, Any>()
        }
        r.match("GET", "api/v1/posts/{id}/comments")?.let { m ->
            val post = postOf(m["id"])
            return page(comments.values.filter { it.postId == post.id && it.userId !in blockedBy(user) }, r) { it.id }.map { commentJson(it) }
        }
        r.match("POST", "api/v1/posts/{id}/comments")?.let { m ->
            val post = postOf(m["id"])
            val comment = Comment(ids.incrementAndGet(), post.id, user.id, r.string("description"), r.long("reply_user_id"))
            comments[comment.id] = comment
            notify(user, post.userId, "comment", "/api/v1/posts/${post.id}", "${user.name} commented on your post.")
            comment.replyUserId?.let { notify(user, it, "reply", "/api/v1/posts/${post.id}", "${user.name} replied to you.") }
            return commentJson(comment)
        }
        r.match("DELETE", "api/v1/comments/{id}")?.let { m ->
            val comment = m["id"]!!.toLongOrNull()?.let { comments[it] } ?: throw HttpException(404, mapOf("error" to "not_found"))
            if (comment.userId != user.id && posts[comment.postId]?.userId != user.id) throw HttpException(403, mapOf("error" to "forbidden"))
            comments.remove(comment.id)
            return emptyMap<String, Any>()
        }
        return null
    }

    // activities, notifications

    private fun activityJson(activity: Activity): Map<String, Any?> = mapOf(
        "id" to activity.id, "description" to activity.description, "resource_path" to activity.path,
        "resource_type" to activity.type, "created_at" to activity.createdAt, "owner_id" to activity.ownerId
    )

    private fun noticeRoutes(r: Request, user: User): Any? {
        val notices = activities.filter { it.ownerId == user.id }
        r.match("GET", "api/v1/activities")?.let { return page(activities.filter { it.actorId == user.id }, r) { it.id }.map { activityJson(it) } }
        r.match("GET", "api/v1/notifications")?.let {
            return mapOf("read_notification_id" to user.readNotificationId, "notifications" to page(notices, r) { it.id }.map { activityJson(it) })
        }
        r.match("GET", "api/v1/notifications/latest")?.let {
            return mapOf("read_notification_id" to user.readNotificationId, "notification" to notices.maxByOrNull { it.id }?.let { activityJson(it) })
        }
        r.match("PUT", "api/v1/notifications/read")?.let {
            user.readNotificationId = r.long("notification_id")
            return emptyMap<String, Any>()
        }
        r.match("GET", "api/v1/notification_filter")?.let { return user.notificationFilter }
        r.match("POST", "api/v1/notification_filter")?.let {
            for (key in user.notificationFilter.keys) r.json.get(key)?.takeIf { !it.isJsonNull }?.let { user.notificationFilter[key] = it.asBoolean }
            return user.notificationFilter
        }
        return null
    }

    // missing-pet boards, areas

    /** Pets whose owner lives, or whose open missing board stands, within the request's reach. */
    private fun petsNear(r: Request): List<Book> {
        val boards = missings.values.filter { it.state == "open" && near(r, it.values["latitude"] as Double?, it.values["longitude"] as Double?) }.map { it.petId }
        return books.values.filter { b -> b.type == "pet" && (b.id in boards || b.ownerId?.let { users[it] }?.let { near(r, it.latitude, it.longitude) } == true) }
    }

    private fun missingOf(id: String?): Missing = id?.toLongOrNull()?.let { missings[it] } ?: throw HttpException(404, mapOf("error" to "not_found"))

    private fun missingJson(missing: Missing, viewer: User): Map<String, Any?> = missing.values + mapOf(
        "id" to missing.id, "state" to missing.state, "pet" to books[missing.petId]?.let { bookJson(it, viewer, false) }
    )

    private fun editMissing(missing: Missing, request: Request) {
        for (key in listOf("missing_place", "situation", "correspondence", "contact", "missing_at")) {
            if (request.json.has(key)) missing.values[key] = request.string(key)
        }
        for (key in listOf("latitude", "longitude")) if (request.json.has(key)) missing.values[key] = request.double(key)
    }

    private fun missingRoutes(r: Request, user: User): Any? {
        r.match("GET", "api/v1/missings")?.let {
            return missings.values.filter { it.state == "open" && near(r, it.values["latitude"] as Double?, it.values["longitude"] as Double?) }
                .sortedByDescending { it.id }.map { missingJson(it, user) }
        }
        r.match("POST", "api/v1/missings")?.let {
            val pet = owned(bookOf(r.string("pet_id")), user)
            val missing = Missing(ids.incrementAndGet(), pet.id, user.id)
            editMissing(missing, r)
            missings[missing.id] = missing
            // an open board marks its pet missing (the app shows the board's badge from it); closing it marks the pet alive again
            pet.values["state"] = "missing"
            return missingJson(missing, user)
        }
        r.match("GET", "api/v1/pets/{id}/missing")?.let { m ->
            val pet = bookOf(m["id"])
            return missings.values.lastOrNull { it.petId == pet.id && it.state == "open" }?.let { missingJson(it, user) }
                ?: throw HttpException(404, mapOf("error" to "not_found"))
        }
        r.match("GET", "api/v1/missings/{id}")?.let { m -> return missingJson(missingOf(m["id"]), user) }
        r.match("PUT", "api/v1/missings/{id}")?.let { m ->
            editMissing(missingOf(m["id"]).also { if (it.userId != user.id) throw HttpException(403, mapOf("error" to "forbidden")) }, r)
            return emptyMap<String, Any>()
        }
        r.match("PUT", "api/v1/missings/{id}/close")?.let { m ->
            missingOf(m["id"]).also { if (it.userId != user.id) throw HttpException(403, mapOf("error" to "forbidden")) }.state = "closed"
            books[missingOf(m["id"]).petId]?.values?.set("state", "alive")
            return emptyMap<String, Any>()
        }
        r.match("GET", "api/v1/missings/{id}/messages")?.let { m -> return missingOf(m["id"]).messages.sortedByDescending { it["id"] as Long } }
        r.match("POST", "api/v1/missings/{id}/messages")?.let { m ->
            val missing = missingOf(m["id"])
            val message = mapOf("id" to ids.incrementAndGet(), "created_at" to Date(), "user" to userJson(user, false), "kind" to r.string("kind"),
                "description" to r.string("description"), "image_url" to r.string("image")?.let { store(it) },
                "latitude" to r.double("latitude"), "longitude" to r.double("longitude"))
            missing.messages.add(message)
            return message
        }
        r.match("GET", "api/v1/areas")?.let {
            val pets = petsNear(r)
            val nearPosts = posts.values.filter { near(r, it.values["latitude"] as Double?, it.values["longitude"] as Double?) }
            return mapOf("pets" to pets.map { bookJson(it, user) }, "posts" to nearPosts.sortedByDescending { it.id }.take(50).map { postJson(it, user) })
        }
        return null
    }
}
