/*
 * Checks PhoneClassifier on Greek, foreign and hidden callers, and that SecureSettings keeps a
 * draft per call ID until it is cleared.
 */
package gr.selredex.mobile.util

import gr.selredex.mobile.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun classifiesGreekCallers() {
        // The +30 prefix, spaces and dashes are dropped, leaving a 10-digit number starting with
        // 69 that is classed as mobile.
        assertEquals(PhoneClassification("6912345678", PhoneKind.MOBILE, mobile = "6912345678"), PhoneClassifier.classify("+30 691-234 5678"))
        // A 0030 prefix is dropped too, and a number starting with 210 is a landline.
        assertEquals(PhoneClassification("2101234567", PhoneKind.LANDLINE, landline = "2101234567"), PhoneClassifier.classify("00302101234567"))
        assertEquals(PhoneKind.HIDDEN, PhoneClassifier.classify("Anonymous").kind)
        assertEquals(PhoneKind.HIDDEN, PhoneClassifier.classify(" ").kind)
        // A foreign number keeps all its digits but is UNKNOWN, with neither mobile nor landline
        // set.
        assertEquals(PhoneClassification("4420123456", PhoneKind.UNKNOWN), PhoneClassifier.classify("+44 20 123456"))
    }

    @Test
    fun draftIsKeptPerCallUntilCleared() {
        val store = SecureSettings(app)
        store.saveCallDraft("call-1", """{"notes":"ζητά τριάρι"}""")
        assertEquals("""{"notes":"ζητά τριάρι"}""", store.loadCallDraft("call-1"))
        assertNull(store.loadCallDraft("call-2"))
        store.clearCallDraft("call-1")
        assertNull(store.loadCallDraft("call-1"))
    }
}
