/*
 * Talks to the ERP mobile API over HttpURLConnection: it looks up contacts by phone, saves a
 * contact with an inquiry and notes after a call, and checks connectivity. Every call ends in
 * request, which builds the URL from the configured base URL. authorizedRequest adds a bearer
 * token from obtainToken and retries once on 401 with a fresh login. Settings are reloaded from
 * SecureSettings before each authorized step, so a token that obtainToken saved or cleared in an
 * earlier step is seen by the next one. Public methods report failures as result values instead of
 * throwing.
 */
package gr.selredex.mobile.crm

import android.content.Context
import android.os.Build
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONObject

class CrmApiClient(context: Context) {
    private val appContext = context.applicationContext
    private val secureSettings = SecureSettings(appContext)

    /**
     * A blank phone returns NotFound without any network call. The phone is URL-encoded, so a
     * leading "+" is sent as "%2B" and a space as "+".
     */
    fun lookupContact(phone: String): LookupResult {
        if (phone.isBlank()) return LookupResult.NotFound
        // Any exception is turned into Failed with its message, including connection errors, JSON
        // parse errors, and obtainToken's missing-credentials error.
        return runCatching {
            val response = authorizedRequest(
                settings = secureSettings.load(),
                method = "GET",
                path = "/api/mobile/v1/contacts/lookup?phone=${URLEncoder.encode(phone, StandardCharsets.UTF_8.name())}"
            )
            when {
                response.code == 404 -> LookupResult.NotFound
                response.code !in 200..299 -> LookupResult.Failed(apiError(response))
                else -> {
                    val body = JSONObject(response.body.ifBlank { "{}" })
                    // When "found" is absent, the presence of a "contact" key decides. An empty
                    // body parsed as {} therefore yields NotFound.
                    if (!body.optBoolean("found", body.has("contact"))) LookupResult.NotFound
                    else LookupResult.Found(ContactRecord.fromJson(body))
                }
            }
        }.getOrElse { LookupResult.Failed(it.message ?: "Αποτυχία σύνδεσης με το ERP") }
    }

    /**
     * Runs up to three steps in this order: create the contact when none is given, create an
     * inquiry when propertyCode is non-blank, then post notes when they are non-blank. The later
     * steps need contact.id. Failures after a contact exists carry that contact, so the caller can
     * keep it.
     */
    fun saveContactAndInquiry(
        existingContact: ContactRecord?,
        draft: ContactDraft,
        propertyCode: String,
        callId: String,
        callerNumber: String,
        notes: String = "",
    ): SaveResult {
        // Tracks the created contact so that an exception thrown in a later step still reports it
        // through getOrElse.
        var saved = existingContact
        return runCatching {
            var settings = secureSettings.load()
            // The key comes only from callId, so repeating the save for the same call sends the
            // same key in both the header and the body.
            val contact = existingContact ?: run {
                val response = authorizedRequest(
                    settings = settings,
                    method = "POST",
                    path = "/api/mobile/v1/contacts",
                    payload = draft.toJson().put("operationId", idempotencyKey("contact-$callId")),
                    headers = mapOf("X-Idempotency-Key" to idempotencyKey("contact-$callId"))
                )
                // runCatching and run are inline, so this return leaves saveContactAndInquiry
                // itself.
                if (response.code !in 200..299) return SaveResult.Failed(apiError(response))
                ContactRecord.fromJson(JSONObject(response.body)).also { created ->
                    if (created.id.isBlank()) return SaveResult.Failed("Το ERP αποθήκευσε τον πελάτη χωρίς να επιστρέψει id")
                    saved = created
                }
            }
            // Also stops a passed-in existing contact that has no id.
            if (contact.id.isBlank()) return SaveResult.Failed("Η καρτέλα πελάτη δεν περιέχει ERP id")

            val inquiry = if (propertyCode.isNotBlank()) {
                val payload = JSONObject()
                    .put("contactId", contact.id)
                    .put("propertyCode", propertyCode)
                    .put("source", "Εισερχόμενη κλήση")
                    .put("status", "Νέα")
                    .put("asteriskCallId", callId)
                    .put("callerNumber", callerNumber)
                // Reloaded so that a token saved or cleared during the contact step is used here.
                settings = secureSettings.load()
                val response = authorizedRequest(
                    settings = settings,
                    method = "POST",
                    path = "/api/mobile/v1/inquiries",
                    payload = payload,
                    headers = mapOf("X-Idempotency-Key" to idempotencyKey("inquiry-$callId-$propertyCode"))
                )
                if (response.code !in 200..299) return SaveResult.Failed(apiError(response), contact)
                val body = JSONObject(response.body.ifBlank { "{}" })
                // id falls back to "inquiryId", then to an empty string. displayCode falls back to
                // "code".
                InquiryResult(
                    id = body.optString("id", body.optString("inquiryId")),
                    displayCode = body.optString("displayCode", body.optString("code"))
                ).also { if (it.id.isBlank()) return SaveResult.Failed("Το ERP δεν επέστρεψε id για τη νέα Ζήτηση", contact) }
            } else {
                null
            }

            if (notes.isNotBlank()) {
                val body = JSONObject()
                    .put("contactId", contact.id)
                    .put("text", notes)
                    .put("operationId", idempotencyKey("notes-$callId-$notes"))
                settings = secureSettings.load()
                val response = authorizedRequest(settings, "POST", "/api/mobile/v1/contacts/notes", body)
                if (response.code !in 200..299) {
                    return SaveResult.Failed("Ο πελάτης αποθηκεύτηκε, αλλά οι σημειώσεις δεν επιβεβαιώθηκαν. ${apiError(response)}", contact)
                }
            }
            SaveResult.Success(contact, inquiry)
        }.getOrElse { SaveResult.Failed(it.message ?: "Αποτυχία αποθήκευσης στο ERP", saved) }
    }

    /**
     * Checks connectivity in two stages: an unauthenticated GET /health on the base URL, then the
     * authenticated Mobile API health route. Success returns a message string. Each failure
     * becomes a Failure holding a specific message.
     */
    fun testConnection(settings: AppSettings): Result<String> = runCatching {
        if (settings.erpBaseUrl.isBlank()) {
            throw IllegalArgumentException("Δεν έχει συμπληρωθεί η διεύθυνση ERP")
        }

        // Infrastructure check, made without any credentials.
        val erpHealth = request(settings, "GET", "/health", "")
        if (erpHealth.code !in 200..299) {
            if (erpHealth.code == 405) {
                throw IllegalStateException(
                    "Το ERP απαντά, αλλά το GET /health επιστρέφει HTTP 405 " +
                        "(Method Not Allowed). Χρειάζεται ενεργοποίηση ενός συμβατού " +
                        "health endpoint στο ERP/CRM Bridge."
                )
            }
            // Probing the root tells a reachable server that lacks /health apart from one that
            // cannot be reached. Any 2xx or 3xx counts as reachable.
            val root = request(settings, "GET", "/", "")
            if (root.code in 200..399) {
                throw IllegalStateException(
                    "Το ERP είναι προσβάσιμο, αλλά δεν διαθέτει GET /health. " +
                        "Δεν έχει ενεργοποιηθεί το endpoint του Mobile API/CRM Bridge."
                )
            }
            throw IllegalStateException("Δεν ήταν δυνατή η πρόσβαση στο ERP: ${apiError(erpHealth)}")
        }

        val health = try {
            var response = request(
                settings,
                "GET",
                "/api/mobile/v1/health",
                settings.erpAccessToken
            )
            // authorizedRequest first resends the stored token. Only after another 401 does it
            // clear that token and log in with the username and password.
            if (
                response.code == 401 &&
                settings.erpUsername.isNotBlank() &&
                settings.erpPassword.isNotBlank()
            ) {
                // The stored token was rejected; retry with a token obtained
                // from the configured username and password.
                response = authorizedRequest(settings, "GET", "/api/mobile/v1/health")
            }
            response
        } catch (error: Throwable) {
            throw IllegalStateException(
                "Το ERP είναι online, αλλά ο έλεγχος του Mobile API απέτυχε: " +
                    (error.message ?: "άγνωστο σφάλμα")
            )
        }
        when {
            health.code in 200..299 -> {
                "Η σύνδεση με το ERP και το Mobile API λειτουργεί"
            }
            // Reached when the health check still fails authentication, whether or not the retry
            // above ran.
            health.code == 401 || health.code == 403 -> {
                throw IllegalStateException(
                    "Το ERP είναι online, αλλά το Mobile API απαιτεί έγκυρη " +
                        "πιστοποίηση (HTTP ${health.code})."
                )
            }
            health.code == 404 -> {
                throw IllegalStateException(
                    "Το ERP είναι online, αλλά δεν βρέθηκε το /api/mobile/v1/health. " +
                        "Χρειάζεται εγκατάσταση του Mobile API στο ERP."
                )
            }
            health.code == 405 -> {
                throw IllegalStateException(
                    "Το ERP είναι online, αλλά το /api/mobile/v1/health απαντά " +
                        "HTTP 405 (Method Not Allowed). Η διαδρομή δεν είναι εγκατεστημένη ή δεν δέχεται GET."
                )
            }
            else -> {
                throw IllegalStateException(
                    "Το ERP είναι online, αλλά το Mobile API απάντησε: ${apiError(health)}"
                )
            }
        }
    }

    /**
     * Retries at most once. The stored token is cleared and the settings are copied with an empty
     * token, which forces obtainToken to log in. If the password is blank, obtainToken throws
     * instead. A second 401 is returned unchanged.
     */
    private fun authorizedRequest(
        settings: AppSettings,
        method: String,
        path: String,
        payload: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        var response = request(settings, method, path, obtainToken(settings), payload, headers)
        if (response.code == 401 && settings.erpUsername.isNotBlank()) {
            secureSettings.clearErpToken()
            val refreshed = settings.copy(erpAccessToken = "")
            response = request(refreshed, method, path, obtainToken(refreshed), payload, headers)
        }
        return response
    }

    /**
     * Uses the stored token when present. Otherwise it logs in and saves the returned token for
     * later calls. The login request carries no Authorization header.
     */
    private fun obtainToken(settings: AppSettings): String {
        if (settings.erpAccessToken.isNotBlank()) return settings.erpAccessToken
        if (settings.erpUsername.isBlank() || settings.erpPassword.isBlank()) {
            throw IllegalStateException("Δεν έχουν συμπληρωθεί τα στοιχεία ERP/LDAP")
        }
        val response = request(
            settings = settings,
            method = "POST",
            path = "/api/mobile/v1/auth/login",
            token = "",
            payload = JSONObject()
                .put("username", settings.erpUsername)
                .put("password", settings.erpPassword)
        )
        if (response.code !in 200..299) throw IllegalStateException(apiError(response))
        val token = JSONObject(response.body).optString("accessToken")
        if (token.isBlank()) throw IllegalStateException("Το ERP δεν επέστρεψε accessToken")
        secureSettings.saveErpToken(token)
        return token
    }

    /**
     * allow holds the response's Allow header, which apiError uses for 405 messages.
     */
    private data class HttpResponse(val code: Int, val body: String, val allow: String = "")

    private fun request(
        settings: AppSettings,
        method: String,
        path: String,
        token: String,
        payload: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        /**
         * All trailing slashes are trimmed from the base URL before the path, which already starts
         * with "/", is appended.
         */
        val connection = (URI.create(settings.erpBaseUrl.trimEnd('/') + path).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            // Inquiry creation gets a longer read timeout than the other calls.
            readTimeout = if (path == "/api/mobile/v1/inquiries") 120_000 else 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Orama-Device", Build.MODEL)
            if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
            // Caller headers are applied last, so they can override Accept or the device header.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            if (payload != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.bufferedWriter(StandardCharsets.UTF_8).use { it.write(payload.toString()) }
            }
            val code = connection.responseCode
            // Bodies of 2xx and 3xx responses come from the input stream, others from the error
            // stream. A null error stream gives an empty body.
            val text = (if (code in 200..399) connection.inputStream else connection.errorStream)
                ?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }
                .orEmpty()
            val allow = connection.getHeaderField("Allow").orEmpty()
            return HttpResponse(code, text, allow)
        } finally {
            // Runs even when writing or reading throws. The exception still propagates to the
            // caller.
            connection.disconnect()
        }
    }

    /**
     * A 405 yields a fixed text plus the allowed methods when an Allow header was sent. Otherwise,
     * a JSON body's "message" or "error" field is used. A blank or non-JSON body gives the
     * fallback, e.g. "ERP HTTP 500".
     */
    private fun apiError(response: HttpResponse): String {
        val fallback = "ERP HTTP ${response.code}"
        if (response.code == 405) {
            val allowedMethods = response.allow.ifBlank { null }
            return "ERP HTTP 405 (Method Not Allowed). Η διαδρομή απέρριψε τη μέθοδο." +
                (allowedMethods?.let { " Επιτρεπόμενες μέθοδοι: $it." } ?: "")
        }
        if (response.body.isBlank()) return fallback
        return runCatching {
            val body = JSONObject(response.body)
            body.optString("message", body.optString("error", fallback))
        }.getOrDefault(fallback)
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, so equal inputs always give equal
     * keys.
     */
    private fun idempotencyKey(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
