/*
 * STAND-IN for the office ERP's Mobile API, which can't be had here: a small working server on
 * loopback with the routes CrmApiClient calls. Users and contacts are seeded from a JSON file
 * (seed.json beside this file); contacts, inquiries and notes then live in memory. Start it with
 *   mvn -q test-compile exec:java@erp -Derp.port=8099
 * and point the app's ERP address at http://127.0.0.1:8099.
 */
package erpstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ErpStubServer(port: Int, seed: JSONObject) {
    private val users = seed.optJSONArray("users") ?: JSONArray()
    val contacts = CopyOnWriteArrayList<JSONObject>()
    val inquiries = CopyOnWriteArrayList<JSONObject>()
    val notes = CopyOnWriteArrayList<JSONObject>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val idempotent = ConcurrentHashMap<String, Pair<Int, JSONObject>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        val seeded = seed.optJSONArray("contacts") ?: JSONArray()
        repeat(seeded.length()) { contacts += seeded.getJSONObject(it) }
        server.createContext("/") { exchange ->
            val (status, body) = runCatching { route(exchange) }
                .getOrElse { 500 to error(it.message ?: "Σφάλμα διακομιστή") }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val allowed = ROUTES[path] ?: return 404 to error("Δεν υπάρχει η διαδρομή $path")
        if (method != allowed) {
            exchange.responseHeaders.add("Allow", allowed)
            return 405 to error("Η διαδρομή δέχεται μόνο $allowed")
        }
        if (path == "/health") return 200 to JSONObject().put("status", "ok")
        val body = if (method == "POST") JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).readText().ifBlank { "{}" }) else JSONObject()
        if (path == "/api/mobile/v1/auth/login") return login(body)
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        if (token !in tokens) return 401 to error("Μη έγκυρο ή ληγμένο token")
        if (method == "GET") {
            if (path == "/api/mobile/v1/health") return 200 to JSONObject().put("status", "ok")
            return lookup(query(exchange)["phone"].orEmpty())
        }
        // A repeated create with the same key returns the first result.
        val key = exchange.requestHeaders.getFirst("X-Idempotency-Key") ?: body.optString("operationId").ifBlank { null }
        synchronized(this) {
            key?.let { idempotent["$path|$it"] }?.let { return it }
            val result = when (path) {
                "/api/mobile/v1/contacts" -> createContact(body)
                "/api/mobile/v1/inquiries" -> createInquiry(body)
                else -> createNote(body)
            }
            if (key != null && result.first in 200..299) idempotent["$path|$key"] = result
            return result
        }
    }

    private fun login(body: JSONObject): Pair<Int, JSONObject> {
        val username = body.optString("username")
        val known = (0 until users.length()).map(users::getJSONObject)
            .any { it.optString("username") == username && it.optString("password") == body.optString("password") }
        if (!known) return 401 to error("Λάθος όνομα χρήστη ή κωδικός")
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to JSONObject().put("accessToken", token).put("username", username)
    }

    private fun lookup(phone: String): Pair<Int, JSONObject> {
        val wanted = digits(phone)
        val contact = contacts.firstOrNull { wanted.isNotEmpty() && (digits(it.optString("mobile")) == wanted || digits(it.optString("landline")) == wanted) }
            ?: return 404 to JSONObject().put("found", false).put("message", "Δεν βρέθηκε πελάτης")
        return 200 to JSONObject().put("found", true).put("contact", contact)
    }

    private fun createContact(body: JSONObject): Pair<Int, JSONObject> {
        if (body.optString("firstName").isBlank() && body.optString("lastName").isBlank()) {
            return 422 to error("Απαιτείται όνομα ή επώνυμο")
        }
        val contact = JSONObject()
            .put("id", "C-${contacts.size + 1}")
            .put("firstName", body.optString("firstName"))
            .put("lastName", body.optString("lastName"))
            .put("mobile", body.optString("mobile"))
            .put("landline", body.optString("landline"))
            .put("email", body.optString("email"))
            .put("gender", body.optString("gender"))
            .put("roles", body.optJSONArray("roles") ?: JSONArray())
        contacts += contact
        return 201 to JSONObject().put("contact", contact)
    }

    private fun createInquiry(body: JSONObject): Pair<Int, JSONObject> {
        known(body.optString("contactId"))?.let { return it }
        if (!body.optString("propertyCode").matches(Regex("^\\d{1,10}$"))) {
            return 422 to error("Μη έγκυρος κωδικός ακινήτου")
        }
        val number = inquiries.size + 1
        val inquiry = JSONObject(body.toString()).put("id", "I-$number").put("displayCode", "ΖΗΤ-%05d".format(number))
        inquiries += inquiry
        return 201 to inquiry
    }

    private fun createNote(body: JSONObject): Pair<Int, JSONObject> {
        known(body.optString("contactId"))?.let { return it }
        if (body.optString("text").isBlank()) return 422 to error("Κενές σημειώσεις")
        val note = JSONObject().put("id", "N-${notes.size + 1}").put("contactId", body.optString("contactId")).put("text", body.optString("text"))
        notes += note
        return 201 to note
    }

    /** Null when the contact exists, else the refusal to answer with. */
    private fun known(contactId: String): Pair<Int, JSONObject>? =
        if (contacts.any { it.optString("id") == contactId }) null else 404 to error("Άγνωστος πελάτης $contactId")

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (name, value) = it.split('=', limit = 2)
            name to URLDecoder.decode(value, Charsets.UTF_8)
        }

    private fun digits(value: String) = value.filter(Char::isDigit)

    private fun error(message: String) = JSONObject().put("message", message)

    companion object {
        private val ROUTES = mapOf(
            "/health" to "GET",
            "/api/mobile/v1/auth/login" to "POST",
            "/api/mobile/v1/health" to "GET",
            "/api/mobile/v1/contacts/lookup" to "GET",
            "/api/mobile/v1/contacts" to "POST",
            "/api/mobile/v1/inquiries" to "POST",
            "/api/mobile/v1/contacts/notes" to "POST",
        )
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8099
    val seed = JSONObject(File(args.getOrNull(1) ?: "stubs/erp/seed.json").readText())
    val server = ErpStubServer(port, seed).start()
    println("ERP stand-in listening on http://127.0.0.1:${server.port}")
}
