/*
 * Drives the incoming-call screen under Robolectric against the local ERP server and linphone's
 * Pbx, which rings the core that the SIP service started. Tests find widgets by their visible
 * labels and hints. They then check what the ERP recorded, SipEngine's call state and the per-call
 * draft that SecureSettings keeps under the call's ID. The cases cover saving a new caller, a
 * login failure and retry, hidden numbers, the call controls, form checks with a failed save, and
 * reopening an ended call's draft from its notification.
 */
package gr.selredex.mobile.ui

import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.chip.Chip
import gr.selredex.mobile.app
import gr.selredex.mobile.click
import gr.selredex.mobile.field
import gr.selredex.mobile.notifications
import gr.selredex.mobile.openCallScreen
import gr.selredex.mobile.sip.CallNotificationManager
import gr.selredex.mobile.sip.SipCallState
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.startErp
import gr.selredex.mobile.startSipService
import gr.selredex.mobile.storeSettings
import gr.selredex.mobile.textView
import gr.selredex.mobile.tree
import gr.selredex.mobile.type
import gr.selredex.mobile.util.SecureSettings
import gr.selredex.mobile.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Pbx
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own ERP server.
     */
    private val erp = startErp()
    private val notesHint = "Γράψε τις σημειώσεις σου…"
    private lateinit var call: Call

    @After
    fun stop() {
        SipEngine.stop()
        erp.stop()
    }

    /**
     * The service must be running before Pbx.offerCall, which throws when no core has been
     * started. The screen is returned only after it shows the no-customer-found text, so the ERP
     * lookup for the number is done.
     */
    private fun ringNewCaller(): IncomingCallActivity {
        storeSettings(erp)
        startSipService()
        call = Pbx.offerCall("sip:6912345678@pbx.office")
        return openCallScreen().also { screen -> waitFor { screen.textView("Δεν βρέθηκε πελάτης — νέα εγγραφή") != null } }
    }

    private fun successMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun newCallerIsSavedWithInquiryAndNotes() {
        val screen = ringNewCaller()
        // Read before saving, since the draft for this call ID is checked after the save.
        val callId = SipEngine.currentIncomingCall!!.callId
        assertNotNull(screen.textView("6912345678"))
        assertEquals("6912345678", screen.field("Κινητό").editText!!.text.toString())
        screen.type("Όνομα", "Νίκος")
        screen.type("Επώνυμο", "Γεωργίου")
        screen.click("Άνδρας")
        screen.click("Αγοραστής")
        screen.type("Έως 10 αριθμητικά ψηφία", "1234")
        screen.type(notesHint, "Ζητά τριάρι στο Μαρούσι")
        screen.click("Αποθήκευση & Κλείσιμο")

        waitFor { successMessage() != null }
        // ΖΗΤ-00001 comes from the ERP formatting its first inquiry's number, 0 + 1 = 1, with
        // ΖΗΤ-%05d.
        assertEquals("Ο πελάτης αποθηκεύτηκε επιτυχώς.\nΔημιουργήθηκε η Ζήτηση: ΖΗΤ-00001.", successMessage())
        val contact = erp.contacts.last()
        assertEquals("Νίκος Γεωργίου male Αγοραστής", listOf("firstName", "lastName", "gender").joinToString(" ") { contact.getString(it) } + " " + contact.getJSONArray("roles").getString(0))
        assertEquals(contact.getString("id"), erp.inquiries.single().getString("contactId"))
        assertEquals("1234", erp.inquiries.single().getString("propertyCode"))
        assertEquals("Ζητά τριάρι στο Μαρούσι", erp.notes.single().getString("text"))
        assertNull(SecureSettings(app).loadCallDraft(callId))
    }

    @Test
    fun lookupShowsKnownCallerRetriesAfterFailureAndSkipsHiddenNumbers() {
        storeSettings(erp, password = "wrong")
        startSipService()
        val call = Pbx.offerCall("sip:6944123456@pbx.office")
        val screen = openCallScreen()
        waitFor { screen.textView("Δεν ήταν δυνατή η αναζήτηση στο ERP") != null }
        assertNotNull(screen.textView("Λάθος όνομα χρήστη ή κωδικός"))

        // Correct settings are stored before the retry, so the same screen logs in on its next
        // attempt without being reopened.
        storeSettings(erp)
        screen.click("Επανάληψη αναζήτησης")
        waitFor { screen.textView("Μαρία Παπαδοπούλου") != null }
        assertNotNull(screen.textView("Νέα Ζήτηση"))
        assertNotNull(screen.textView("Καρτέλα Πελάτη"))

        // Ending the first call takes it out of the live calls. Otherwise Core.currentCall, which
        // falls back to the oldest live call when none is connected, would still return it rather
        // than the anonymous one.
        call.terminate()
        Pbx.offerCall("sip:anonymous@pbx.office")
        val hidden = openCallScreen()
        assertNotNull(hidden.textView("Απόκρυψη αριθμού"))
        assertNotNull(hidden.textView("Κλήση με απόκρυψη — δημιουργία νέου πελάτη"))
    }

    @Test
    fun callControlsAnswerMuteSpeakerAndHangUp() {
        val screen = ringNewCaller()
        screen.click("Απάντηση")
        // Robolectric records started services without running them. So the intent that Answer
        // started is checked to target SipService and is then handed to startSipService.
        startSipService(shadowOf(app).nextStartedService.also { assertEquals(SipService::class.java.name, it.component?.className) })
        assertEquals(SipCallState.CONNECTED, SipEngine.callState)

        screen.click("Σίγαση")
        assertTrue(SipEngine.isMicrophoneMuted())
        assertNotNull(screen.textView("Άνοιγμα μικροφώνου"))

        // The speaker control is an ImageButton without text, so it is found among the window's
        // views by its content description; single fails unless exactly one view matches.
        val speaker = screen.window.decorView.tree().filterIsInstance<ImageButton>().single { it.contentDescription == "Ενεργοποίηση ανοικτής ακρόασης" }
        speaker.performClick()
        assertTrue(SipEngine.isSpeakerphoneOn())
        assertEquals("Απενεργοποίηση ανοικτής ακρόασης", speaker.contentDescription)

        screen.click("Τερματισμός")
        assertEquals(SipCallState.ENDED, SipEngine.callState)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun saveChecksTheFormAndKeepsItOnFailure() {
        val screen = ringNewCaller()
        // A gender picked and tapped again is cleared.
        screen.click("Γυναίκα")
        screen.click("Γυναίκα")
        screen.type("Κινητό", "")
        screen.click("Αποθήκευση & Κλείσιμο")
        assertEquals("Συμπλήρωσε όνομα ή επώνυμο", ShadowToast.getTextOfLatestToast())

        screen.type("Επώνυμο", "Γεωργίου")
        // A number starting with 68 fails the mobile check, which shows as an error on the field
        // rather than as a toast.
        screen.type("Κινητό", "6812345678")
        screen.click("Αποθήκευση & Κλείσιμο")
        assertEquals("Το κινητό πρέπει να είναι 69xxxxxxxx", screen.field("Κινητό").error)

        assertEquals(1, erp.contacts.size)

        // With the ERP stopped, the otherwise valid save fails. The form must keep its values and
        // the call's draft must stay stored.
        erp.stop()
        screen.type("Κινητό", "6912345678")
        screen.click("Αποθήκευση & Κλείσιμο")
        waitFor { screen.textView("Αποθήκευση & Κλείσιμο") != null }
        assertNotNull(screen.textView(ShadowToast.getTextOfLatestToast()))
        assertEquals("Γεωργίου", screen.field("Επώνυμο").editText!!.text.toString())
        assertFalse((screen.textView("Γυναίκα") as Chip).isChecked)
        assertNotNull(SecureSettings(app).loadCallDraft(SipEngine.currentIncomingCall!!.callId))
    }

    @Test
    fun draftOfAnEndedCallComesBackFromItsNotification() {
        val screen = ringNewCaller()
        val callId = SipEngine.currentIncomingCall!!.callId
        screen.type(notesHint, "Να ξανακαλέσει το απόγευμα")
        call.terminate()
        assertTrue(screen.isFinishing)

        // The draft notification is looked up by the call ID together with DRAFT_NOTIFICATION_ID.
        val draft = notifications().getNotification(callId, CallNotificationManager.DRAFT_NOTIFICATION_ID)
        // Robolectric does not send PendingIntents, so the intent saved inside the notification's
        // content intent is used to build the activity as a tap would.
        val reopened = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(draft.contentIntent).savedIntent).setup().get()
        waitFor { reopened.textView("Δεν βρέθηκε πελάτης — νέα εγγραφή") != null }
        assertEquals("Να ξανακαλέσει το απόγευμα", reopened.field(notesHint).editText!!.text.toString())
        assertNotNull(reopened.textView("Η τηλεφωνική κλήση ολοκληρώθηκε"))

        reopened.type("Όνομα", "Νίκος")
        reopened.click("Αποθήκευση & Κλείσιμο")
        waitFor { successMessage() != null }
        assertEquals("Να ξανακαλέσει το απόγευμα", erp.notes.single().getString("text"))
        assertNull(SecureSettings(app).loadCallDraft(callId))
        assertNull(notifications().getNotification(callId, CallNotificationManager.DRAFT_NOTIFICATION_ID))
    }
}
