package gr.selredex.mobile.crm

import com.sun.net.httpserver.HttpServer
import gr.selredex.mobile.app
import gr.selredex.mobile.erpSettings
import gr.selredex.mobile.startErp
import gr.selredex.mobile.storeSettings
import gr.selredex.mobile.util.SecureSettings
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrmApiClientTest {
    private val erp = startErp()
    private val client by lazy { CrmApiClient(app) }
    private val draft = ContactDraft("Νίκος", "Γεωργίου", "6912345678", "", Gender.MALE, listOf("Πωλητής"))

    @After
    fun stopErp() = erp.stop()

    @Test
    fun savesNewCallerWithInquiryAndNotes() {
        storeSettings(erp)
        val result = client.saveContactAndInquiry(null, draft, "1234", "call-1", "6912345678", "Θέλει διαμέρισμα")
        result as SaveResult.Success
        assertEquals("ΖΗΤ-00001", result.inquiry?.displayCode)
        assertEquals(result.contact.id, erp.inquiries.single().getString("contactId"))
        assertEquals("Θέλει διαμέρισμα", erp.notes.single().getString("text"))
        val found = client.lookupContact("6912345678") as LookupResult.Found
        assertEquals("Νίκος Γεωργίου", found.contact.displayName)
        assertEquals(listOf("Πωλητής"), found.contact.roles)
        // The same call saved again creates nothing new.
        client.saveContactAndInquiry(null, draft, "1234", "call-1", "6912345678")
        assertEquals(3, erp.contacts.size + erp.inquiries.size)
    }

    @Test
    fun rejectedTokenIsClearedAndLoginRetried() {
        storeSettings(erp)
        SecureSettings(app).saveErpToken("expired-token")
        assertTrue(client.lookupContact("6944123456") is LookupResult.Found)
        val token = SecureSettings(app).load().erpAccessToken
        assertTrue(token.isNotBlank() && token != "expired-token")
    }

    @Test
    fun refusedInquiryKeepsTheCreatedContact() {
        storeSettings(erp)
        val result = client.saveContactAndInquiry(null, draft, "A-12", "call-2", "6912345678") as SaveResult.Failed
        assertEquals("Μη έγκυρος κωδικός ακινήτου", result.message)
        assertEquals("Νίκος", result.contact?.firstName)
        assertEquals(2, erp.contacts.size)
    }

    @Test
    fun testConnectionExplainsEachAnswer() {
        assertEquals("Η σύνδεση με το ERP και το Mobile API λειτουργεί", client.testConnection(erpSettings(erp)).getOrThrow())
        val badLogin = client.testConnection(erpSettings(erp, password = "wrong")).exceptionOrNull()?.message.orEmpty()
        assertTrue(badLogin, badLogin.endsWith("Λάθος όνομα χρήστη ή κωδικός"))
        // Nothing saved: a rejected token is retried with the tested login, not the stored one.
        assertTrue(client.testConnection(erpSettings(erp).copy(erpAccessToken = "expired-token")).isSuccess)

        val bare = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        bare.createContext("/") { it.sendResponseHeaders(if (it.requestURI.path == "/") 200 else 404, -1); it.close() }
        bare.start()
        try {
            val settings = erpSettings(erp).copy(erpBaseUrl = "http://127.0.0.1:${bare.address.port}")
            val message = client.testConnection(settings).exceptionOrNull()?.message.orEmpty()
            assertTrue(message, message.contains("δεν διαθέτει GET /health"))
        } finally {
            bare.stop(0)
        }
    }
}
