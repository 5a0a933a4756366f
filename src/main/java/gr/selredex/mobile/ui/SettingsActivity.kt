package gr.selredex.mobile.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout

import gr.selredex.mobile.R
import gr.selredex.mobile.crm.CrmApiClient
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings

import java.util.concurrent.Executors

/**
 * Launcher screen: the ERP and SIP settings, saved to SecureSettings, which then starts SipService;
 * an ERP connection test; and a status line that follows SipEngine's SIP_STATE broadcast.
 */
class SettingsActivity : AppCompatActivity() {
    private val executor = Executors.newSingleThreadExecutor()
    private val store by lazy { SecureSettings(this) }
    private lateinit var erpUrl: TextInputLayout
    private lateinit var erpUser: TextInputLayout
    private lateinit var erpPassword: TextInputLayout
    private lateinit var extension: TextInputLayout
    private lateinit var sipPassword: TextInputLayout
    private lateinit var pbxHost: TextInputLayout
    private lateinit var pbxPort: TextInputLayout
    private lateinit var transport: ChipGroup
    private lateinit var status: TextView
    private lateinit var testResult: TextView

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra(SipEngine.EXTRA_MESSAGE)?.let { status.text = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val missing = listOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
            .filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)

        val settings = store.load()
        // Saved SIP settings register again whenever the app is opened.
        if (settings.isSipConfigured) SipService.start(this)
        val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val content = UiFactory.vertical(this, marginDp = 16)
        erpUrl = UiFactory.input(this, "Διεύθυνση ERP", settings.erpBaseUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        erpUser = UiFactory.input(this, "Χρήστης ERP", settings.erpUsername)
        erpPassword = UiFactory.input(this, "Κωδικός ERP", settings.erpPassword, password)
        extension = UiFactory.input(this, "Εσωτερικό SIP", settings.sipExtension, InputType.TYPE_CLASS_NUMBER)
        sipPassword = UiFactory.input(this, "Κωδικός SIP", settings.sipPassword, password)
        pbxHost = UiFactory.input(this, "Asterisk (host)", settings.pbxHost, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        pbxPort = UiFactory.input(this, "Θύρα", settings.pbxPort.toString(), InputType.TYPE_CLASS_NUMBER, 5)
        transport = ChipGroup(this).apply {
            isSingleSelection = true
            isSelectionRequired = true
            listOf("UDP", "TCP", "TLS").forEach { name ->
                addView(UiFactory.chip(this@SettingsActivity, name, settings.sipTransport.equals(name, true)).apply { id = View.generateViewId() })
            }
        }
        // onStart fills it with the current registration.
        status = UiFactory.statusPill(this, "", highlighted = false)
        testResult = UiFactory.text(this, "", 14, R.color.grey)
        listOf(UiFactory.sectionTitle(this, "ERP"), erpUrl, erpUser, erpPassword, UiFactory.sectionTitle(this, "SIP / Asterisk"),
            extension, sipPassword, pbxHost, pbxPort, transport).forEach(content::addView)
        content.addView(UiFactory.primaryButton(this, "Αποθήκευση & σύνδεση") { save() })
        content.addView(UiFactory.secondaryButton(this, "Έλεγχος σύνδεσης ERP") { testConnection() })
        content.addView(testResult)

        val root = UiFactory.vertical(this).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.ivory)) }
        root.addView(UiFactory.header(this, "Orama", "Ρυθμίσεις").apply { setPadding(dp(20), dp(20), dp(20), dp(20)) })
        root.addView(status)
        root.addView(ScrollView(this).apply { addView(UiFactory.card(this@SettingsActivity, content)) })
        setContentView(root)
    }

    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(this, stateReceiver, IntentFilter(SipEngine.ACTION_SIP_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        status.text = SipEngine.registrationMessage
    }

    override fun onStop() {
        unregisterReceiver(stateReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    /** The form's values; the ERP token is not typed, so the caller says which one goes with them. */
    private fun typed(token: String) = AppSettings(
        erpBaseUrl = UiFactory.inputText(erpUrl),
        erpUsername = UiFactory.inputText(erpUser),
        erpPassword = UiFactory.inputText(erpPassword),
        erpAccessToken = token,
        sipExtension = UiFactory.inputText(extension),
        sipPassword = UiFactory.inputText(sipPassword),
        pbxHost = UiFactory.inputText(pbxHost),
        pbxPort = UiFactory.inputText(pbxPort).toIntOrNull() ?: 5060,
        sipTransport = transport.findViewById<TextView>(transport.checkedChipId)?.text?.toString() ?: "UDP",
    )

    private fun save() {
        store.save(typed(store.load().erpAccessToken))
        SipService.start(this)
        Toast.makeText(this, "Οι ρυθμίσεις αποθηκεύτηκαν", Toast.LENGTH_SHORT).show()
    }

    /** Tests the typed login itself, so no stored token stands in for it. */
    private fun testConnection() {
        val settings = typed(token = "")
        testResult.text = "Έλεγχος…"
        executor.execute {
            val message = runCatching { CrmApiClient(this).testConnection(settings).getOrThrow() }
                .getOrElse { it.message ?: "Αποτυχία ελέγχου" }
            runOnUiThread { if (!isDestroyed) testResult.text = message }
        }
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
