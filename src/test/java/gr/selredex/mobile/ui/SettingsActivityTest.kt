/*
 * Fills in the settings screen and saves it. It then checks that the stored AppSettings match what
 * was typed, that SipService is started and registers, and that the ERP connection check reports
 * success and then a login failure.
 */
package gr.selredex.mobile.ui

import android.app.NotificationManager
import gr.selredex.mobile.app
import gr.selredex.mobile.click
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.startErp
import gr.selredex.mobile.startSipService
import gr.selredex.mobile.textView
import gr.selredex.mobile.type
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings
import gr.selredex.mobile.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val erp = startErp()

    @After
    fun stop() {
        SipEngine.stop()
        erp.stop()
    }

    @Test
    fun savesSettingsStartsSipAndTestsTheErp() {
        // The three notification channels already exist before any screen is opened.
        assertEquals(3, app.getSystemService(NotificationManager::class.java).notificationChannels.size)
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        screen.type("Διεύθυνση ERP", "http://127.0.0.1:${erp.port}")
        screen.type("Χρήστης ERP", "agent")
        screen.type("Κωδικός ERP", "orama-agent")
        screen.type("Εσωτερικό SIP", "101")
        screen.type("Κωδικός SIP", "sip-secret")
        screen.type("Asterisk (host)", "pbx.office")
        screen.type("Θύρα", "5080")
        screen.click("TCP")
        screen.click("Αποθήκευση & σύνδεση")

        val expected = AppSettings("http://127.0.0.1:${erp.port}", "agent", "orama-agent", "", "101", "sip-secret", "pbx.office", 5080, "TCP")
        assertEquals(expected, SecureSettings(app).load())
        val started = shadowOf(app).nextStartedService
        assertEquals(SipService::class.java.name, started.component?.className)
        // Robolectric does not run started services, so the recorded intent is handed to
        // startSipService. The linphone core then reports success only when the identity has a
        // user and domain and auth info for that user carries a password.
        startSipService(started)
        waitFor { screen.textView("Registration successful") != null }

        screen.click("Έλεγχος σύνδεσης ERP")
        waitFor { screen.textView("Η σύνδεση με το ERP και το Mobile API λειτουργεί") != null }
        // The password is typed but not saved, yet the next check fails at login, so the check
        // uses the values on screen.
        screen.type("Κωδικός ERP", "wrong")
        screen.click("Έλεγχος σύνδεσης ERP")
        waitFor { screen.textView("Το ERP είναι online, αλλά ο έλεγχος του Mobile API απέτυχε: Λάθος όνομα χρήστη ή κωδικός") != null }
        // The registration status stays on screen after the failed ERP check.
        assertNotNull(screen.textView("Registration successful"))
    }
}
