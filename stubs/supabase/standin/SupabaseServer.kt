// Stand-in for the Supabase server (auth and PostgREST), which can't be had here: a small working
// replacement, in memory, on 127.0.0.1. Auth issues sessions for the id_token grant and for the
// PKCE flow (the provider's own sign-in page is a plain stand-in that approves one account); each
// new user gets a profiles row. PostgREST serves the profiles and known_sources tables (eq filters,
// select, update) and the RPCs my_leagues, sync_steps, register_device_token and
// unregister_device_token, all keyed on the caller's access token. Leagues and known sources are
// admin data: a run or test puts them in.
package supabase.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID

class SupabaseServer {
    class User(val id: String, val email: String?, val provider: String)
    private class CodeGrant(val user: User, val challenge: String, val method: String)

    /** Keyed by provider and the provider's subject. */
    val users = mutableMapOf<String, User>()
    private val sessions = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, CodeGrant>()
    private val tables = mapOf(
        "profiles" to mutableListOf<MutableMap<String, JsonElement>>(),
        "known_sources" to mutableListOf(),
    )
    /** User id → league id → league. */
    private val leagues = mutableMapOf<String, MutableMap<String, JsonObject>>()
    /** Uploaded day objects, keyed by user id, date and provider. */
    val days = mutableMapOf<Triple<String, String, String>, JsonObject>()
    /** Device token → its row, which names its user. */
    val deviceTokens = mutableMapOf<String, JsonObject>()

    private var http: HttpServer? = null
    var port = 0
        private set
    val url get() = "http://127.0.0.1:$port"

    /** Listens on [port] (0: any free one); stop() and start() again keep all data. */
    fun start(port: Int = this.port) = apply {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/", ::handle)
            start()
        }
        this.port = http!!.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    @Synchronized
    fun addKnownSource(bundleIdPrefix: String) {
        tables.getValue("known_sources") += mutableMapOf<String, JsonElement>("bundle_id_prefix" to JsonPrimitive(bundleIdPrefix))
    }

    @Synchronized
    fun addLeague(userId: String, id: String, startDate: LocalDate, endDate: LocalDate, status: String, syncGraceHours: Int) {
        leagues.getOrPut(userId) { mutableMapOf() }[id] = buildJsonObject {
            put("id", id)
            put("start_date", startDate.toString())
            put("end_date", endDate.toString())
            put("status", status)
            put("sync_grace_hours", syncGraceHours)
        }
    }

    @Synchronized
    fun profile(userId: String): Map<String, JsonElement>? = tables.getValue("profiles").find { it.str("id") == userId }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(exchange) }
        } catch (e: Exception) {
            400 to error(e.toString())
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text)
        // A token counts only if this server issued it in this run, and its exp is never checked,
        // while Supabase verifies the signature and the expiry.
        val caller = sessions[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        return when {
            path == "/auth/v1/token" -> token(query["grant_type"], body.jsonObject)
            path == "/auth/v1/authorize" -> authorize(query, exchange)
            // Other auth endpoints, such as /auth/v1/user and /auth/v1/logout, fall through to
            // this 404.
            !path.startsWith("/rest/v1/") -> 404 to error("no route $path")
            // Supabase would run a call without a user token as the anon role, under the table's
            // policies, instead of refusing it.
            caller == null -> 401 to error("JWT required")
            path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), caller, body.jsonObject)
            else -> table(exchange.requestMethod, path.removePrefix("/rest/v1/"), query, caller, body)
        }
    }

    private fun token(grantType: String?, body: JsonObject): Pair<Int, String> {
        // Only these two grants are served; Supabase also accepts password and refresh_token, so
        // the refresh token issued below can't be used here.
        val user = when (grantType) {
            "id_token" -> {
                // The ID token's claims are read without checking signature, issuer or audience,
                // all of which Supabase verifies.
                val payload = body.str("id_token").split(".")[1]
                val claims = Json.parseToJsonElement(Base64.getUrlDecoder().decode(payload).decodeToString()).jsonObject
                userFor(body.str("provider"), claims.str("sub"), claims["email"]?.jsonPrimitive?.content)
            }
            "pkce" -> {
                val grant = codes.remove(body.str("auth_code")) ?: return 400 to error("invalid or used auth code")
                val verifier = body.str("code_verifier")
                val expected = if (grant.method.equals("s256", ignoreCase = true)) {
                    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
                } else {
                    verifier
                }
                if (expected != grant.challenge) return 400 to error("code verifier does not match the code challenge")
                grant.user
            }
            else -> return 400 to error("unsupported grant_type $grantType")
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val expiresAt = System.currentTimeMillis() / 1000 + 3600
        val accessToken = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            encoder.encodeToString("""{"sub":"${user.id}","role":"authenticated","exp":$expiresAt}""".toByteArray()) + "." +
            encoder.encodeToString(UUID.randomUUID().toString().toByteArray())
        sessions[accessToken] = user
        return 200 to buildJsonObject {
            put("access_token", accessToken)
            put("token_type", "bearer")
            put("expires_in", 3600)
            put("refresh_token", UUID.randomUUID().toString())
            putJsonObject("user") {
                put("id", user.id)
                put("aud", "authenticated")
                put("role", "authenticated")
                put("email", user.email)
                putJsonObject("app_metadata") { put("provider", user.provider) }
            }
        }.toString()
    }

    /** The provider's page is a stand-in that approves at once, then sends the browser back with a code. */
    private fun authorize(query: Map<String, String>, exchange: HttpExchange): Pair<Int, String> {
        // redirect_to is used as given; Supabase redirects only to URLs on the project's allow
        // list, falling back to the site URL.
        val redirectTo = query["redirect_to"] ?: return 400 to error("redirect_to missing")
        val challenge = query["code_challenge"] ?: return 400 to error("code_challenge missing")
        val provider = query["provider"] ?: return 400 to error("provider missing")
        val user = userFor(provider, "$provider-account", "$provider-account@$provider.example")
        val code = UUID.randomUUID().toString()
        codes[code] = CodeGrant(user, challenge, query["code_challenge_method"] ?: "plain")
        exchange.responseHeaders.add("Location", redirectTo + (if ("?" in redirectTo) "&" else "?") + "code=$code")
        return 302 to ""
    }

    private fun userFor(provider: String, subject: String, email: String?) = users.getOrPut("$provider:$subject") {
        val user = User(UUID.randomUUID().toString(), email, provider)
        tables.getValue("profiles") += mutableMapOf<String, JsonElement>("id" to JsonPrimitive(user.id), "timezone" to JsonPrimitive("UTC"))
        user
    }

    private fun rpc(name: String, caller: User, args: JsonObject): Pair<Int, String> = when (name) {
        "my_leagues" -> 200 to JsonArray(leagues[caller.id].orEmpty().values.toList()).toString()
        "sync_steps" -> {
            val stored = args.getValue("_days").jsonArray.map { it.jsonObject }
            stored.forEach { days[Triple(caller.id, it.str("date"), it.str("provider"))] = it }
            200 to stored.size.toString()
        }
        "register_device_token" -> {
            deviceTokens[args.str("_token")] = JsonObject(args + ("user_id" to JsonPrimitive(caller.id)))
            204 to ""
        }
        "unregister_device_token" -> {
            if (deviceTokens[args.str("_token")]?.str("user_id") == caller.id) deviceTokens.remove(args.str("_token"))
            204 to ""
        }
        else -> 404 to error("function $name not found")
    }

    /** Only eq filters; a user sees and updates only their own profiles row. */
    private fun table(method: String, name: String, query: Map<String, String>, caller: User, body: JsonElement): Pair<Int, String> {
        val rows = tables[name] ?: return 404 to error("relation $name does not exist")
        val filters = query.filterKeys { it != "select" }.mapValues {
            require(it.value.startsWith("eq.")) { "unsupported filter ${it.value}" }
            it.value.removePrefix("eq.")
        }
        val matched = rows.filter { row ->
            (name != "profiles" || row.str("id") == caller.id) && filters.all { (column, value) -> row[column]?.jsonPrimitive?.content == value }
        }
        // Only GET and PATCH are served; PostgREST also handles POST, PUT and DELETE.
        return when (method) {
            "GET" -> {
                // Only plain column names are supported; PostgREST's select also takes renames,
                // casts and embedded relations.
                val columns = query["select"]?.split(",")?.takeIf { it != listOf("*") }
                200 to JsonArray(matched.map { row -> JsonObject(if (columns == null) row else row.filterKeys { it in columns }) }).toString()
            }
            "PATCH" -> {
                matched.forEach { it.putAll(body.jsonObject) }
                204 to ""
            }
            else -> 405 to error("method $method not allowed")
        }
    }

    /**
     * Errors carry only a message; PostgREST also sends code, details and hint.
     */
    private fun error(message: String) = buildJsonObject { put("message", message) }.toString()

    private fun Map<String, JsonElement>.str(key: String) = getValue(key).jsonPrimitive.content
}
