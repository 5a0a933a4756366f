package gr.selredex.mobile

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import erpstub.ErpStubServer
import gr.selredex.mobile.sip.CallNotificationManager
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.ui.IncomingCallActivity
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

fun startErp(): ErpStubServer = ErpStubServer(0, JSONObject(File("stubs/erp/seed.json").readText())).start()

fun erpSettings(erp: ErpStubServer, password: String = "orama-agent") =
    AppSettings(erpBaseUrl = "http://127.0.0.1:${erp.port}", erpUsername = "agent", erpPassword = password)

/** ERP and SIP settings stored as the launcher screen stores them. */
fun storeSettings(erp: ErpStubServer, password: String = "orama-agent") = SecureSettings(app).save(
    erpSettings(erp, password).copy(sipExtension = "101", sipPassword = "sip-secret", pbxHost = "pbx.office")
)

/** Does Android's part: creates the service and delivers the start intent. */
fun startSipService(intent: Intent? = null): SipService =
    Robolectric.buildService(SipService::class.java, intent).create().startCommand(0, 1).get().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(condition: () -> Boolean) {
    repeat(300) {
        idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java))

/** Opens the call screen as Android does, from the incoming notification's full-screen intent. */
fun openCallScreen(): IncomingCallActivity {
    val notification = notifications().getNotification(CallNotificationManager.CALL_NOTIFICATION_ID)
    return Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(notification.fullScreenIntent).savedIntent)
        .setup().get()
}

fun View.tree(): Sequence<View> = sequence {
    yield(this@tree)
    if (this@tree is ViewGroup) for (index in 0 until childCount) yieldAll(getChildAt(index).tree())
}

fun Activity.textView(text: String): TextView? =
    window.decorView.tree().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

fun Activity.click(label: String) = requireNotNull(textView(label)) { "no view labelled $label" }.performClick()

fun Activity.field(hint: String): TextInputLayout =
    window.decorView.tree().filterIsInstance<TextInputLayout>().first { it.hint == hint }

fun Activity.type(hint: String, text: String) = field(hint).editText!!.setText(text)
