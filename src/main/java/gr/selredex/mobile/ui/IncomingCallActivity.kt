/*
 * Shows a full-screen call screen for an incoming SIP call over the lock screen, with buttons to
 * answer, reject, hang up, mute or switch the speaker, while it looks the caller up in the CRM and
 * offers a contact and inquiry form. The activity registers as a SipEngineObserver, and every
 * engine callback moves to the UI thread, updates callState or switches to a new call, and then
 * calls render, which rebuilds the whole view tree from the form fields. Form values live in plain
 * fields, not in views: captureForm copies text out of the current inputs before every rebuild,
 * pause, close or save, and persistDraft stores them as JSON keyed by call id so that restoreDraft
 * can resume them later. Lookups and saves run on a single background thread, and their results
 * are applied only if the same call is still shown.
 */
package gr.selredex.mobile.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout

import gr.selredex.mobile.R
import gr.selredex.mobile.crm.ContactDraft
import gr.selredex.mobile.crm.ContactRecord
import gr.selredex.mobile.crm.ContactRoles
import gr.selredex.mobile.crm.CrmApiClient
import gr.selredex.mobile.crm.Gender
import gr.selredex.mobile.crm.LookupResult
import gr.selredex.mobile.crm.SaveResult
import gr.selredex.mobile.sip.CallNotificationManager
import gr.selredex.mobile.sip.IncomingSipCall
import gr.selredex.mobile.sip.SipCallState
import gr.selredex.mobile.sip.SipEngine
import gr.selredex.mobile.sip.SipEngineObserver
import gr.selredex.mobile.sip.SipService
import gr.selredex.mobile.util.PhoneClassifier
import gr.selredex.mobile.util.PhoneKind
import gr.selredex.mobile.util.SecureSettings

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject
import org.linphone.core.RegistrationState

class IncomingCallActivity : AppCompatActivity(), SipEngineObserver {
    /**
     * render picks its panels from this mode. LOADING covers a running lookup, EXISTING a found or
     * restored contact, NEW a hidden or unknown number, a not-found result or a manual choice, and
     * ERROR a failed lookup.
     */
    private enum class ContactMode { LOADING, EXISTING, NEW, ERROR }

    /**
     * With one thread, lookups and saves run one at a time in the order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by loadCurrentCall, onIncomingCall or restoreDraft. Background callbacks compare its
     * callId with the call they started for, so results that arrive after another call has taken
     * over are dropped.
     */
    private var incomingCall: IncomingSipCall? = null
    /**
     * When this is non-null, save sends this contact's names, numbers, gender and roles instead of
     * the form values, and no name is required.
     */
    private var existingContact: ContactRecord? = null
    private var contactMode: ContactMode = ContactMode.LOADING
    private var statusMessage: String = "Αναζήτηση πελάτη στο ERP…"
    private var callState: SipCallState = SipCallState.RINGING
    /**
     * Holds the normalized number of the last lookup that was started. startLookup skips a repeat
     * lookup for the same number unless it is forced or the last lookup failed.
     */
    private var lookupPhone: String = ""
    /**
     * While this is true, render disables every input and button in the form, and save returns at
     * once, so the same data cannot be submitted twice.
     */
    private var isSaving: Boolean = false
    /**
     * Once this is true, persistDraft writes nothing and closeCallScreen posts no draft
     * notification for this call.
     */
    private var savedSuccessfully: Boolean = false
    private val draftStore: SecureSettings by lazy { SecureSettings(this) }
    /**
     * These references are null whenever the panel that holds them was not built in the last
     * render, so captureForm then leaves the matching form field unchanged.
     */
    private var firstNameInput: TextInputLayout? = null
    private var lastNameInput: TextInputLayout? = null
    private var mobileInput: TextInputLayout? = null
    private var landlineInput: TextInputLayout? = null
    private var propertyInput: TextInputLayout? = null
    private var notesInput: TextInputLayout? = null
    private var saveButton: MaterialButton? = null
    private var speakerButton: ImageButton? = null
    /**
     * These fields are the real store of form values, because every render throws the views away
     * and rebuilds them from these fields.
     */
    private var formFirstName: String = ""
    private var formLastName: String = ""
    private var formMobile: String = ""
    private var formLandline: String = ""
    private var formGender: Gender = Gender.UNSPECIFIED
    /**
     * A linked set keeps roles in the order they were checked with no duplicates, and they are
     * written to the draft and the request in that order.
     */
    private val formRoles: LinkedHashSet<String> = linkedSetOf()
    private var formPropertyCode: String = ""
    private var formNotes: String = ""

    /**
     * The two screen calls and FLAG_KEEP_SCREEN_ON let the call show on a locked, dark device.
     * loadCurrentCall runs before the observer is added and may already finish the activity, which
     * is why every callback checks isFinishing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        loadCurrentCall()
        SipEngine.addObserver(this)
        // Answer once if the launching intent asks for it.
        handleAnswerIntent()
        // The callback is always enabled, so the back button never just pops the activity but goes
        // through closeCallScreen, which saves a draft first.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The call continues in the background; this is not a cancellation.
                closeCallScreen()
            }
        })
    }

    /**
     * setIntent makes loadCurrentCall and handleAnswerIntent read the new extras. captureForm runs
     * first so that text typed for the current call stays in the fields when the same call id is
     * opened again and loadCurrentCall returns early.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); captureForm(); loadCurrentCall(); handleAnswerIntent() }

    companion object {
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_ANSWER = "answerCall"
        /**
         * NEW_TASK allows the launch from a service or notification context. CLEAR_TOP with
         * SINGLE_TOP sends the intent to an existing instance through onNewIntent instead of
         * stacking a second call screen.
         */
        fun intent(context: Context, callId: String): Intent =
            Intent(context, IncomingCallActivity::class.java).putExtra(EXTRA_CALL_ID, callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    /**
     * The observer is removed so the engine stops calling into a destroyed screen. shutdown lets
     * already queued lookups and saves finish, and their UI callbacks check isFinishing and the
     * call id.
     */
    override fun onDestroy() { SipEngine.removeObserver(this); executor.shutdown(); super.onDestroy() }

    /**
     * Persisting here keeps typed text if the process is killed while the screen is in the
     * background.
     */
    override fun onPause() { captureForm(); persistDraft(); super.onPause() }
    override fun onSaveInstanceState(outState: Bundle) { captureForm(); persistDraft(); super.onSaveInstanceState(outState) }
    /**
     * When this callback runs, the activity is not recreated, so render rebuilds the layout and
     * addAdaptivePanels re-checks the new screen width.
     */
    override fun onConfigurationChanged(newConfig: Configuration) { captureForm(); super.onConfigurationChanged(newConfig); render() }

    /**
     * Only a different call id has an effect. The old call's draft is saved before resetForm wipes
     * it, then any draft for the new call is restored and a lookup starts. A repeat event for the
     * shown call is ignored.
     */
    override fun onIncomingCall(call: IncomingSipCall) {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            if (incomingCall?.callId != call.callId) {
                captureForm(); persistDraft(); resetForm(); incomingCall = call
                restoreDraft(call.callId); initializeFormFromCall(call); startLookup(call, forceRefresh = false)
            }
        }
    }

    override fun onCallStateChanged(state: SipCallState, message: String) {
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            // This is read before callState is overwritten. The screen closes only on a change
            // from RINGING or CONNECTED to ENDED or ERROR, so a screen reopened from a draft,
            // where callState is already ENDED, stays open and just re-renders.
            val wasActive = callState == SipCallState.RINGING || callState == SipCallState.CONNECTED
            callState = state
            if ((state == SipCallState.ENDED || state == SipCallState.ERROR) && wasActive) {
                closeCallScreen()
            } else {
                render()
            }
        }
    }
    override fun onAudioRouteChanged(speakerOn: Boolean) {
        // Only the speaker button depends on the route, so there is no full render and the form
        // views are kept.
        runOnUiThread { updateSpeakerButton() }
    }
    /**
     * This screen shows no registration state.
     */
    override fun onRegistrationChanged(state: RegistrationState, message: String) = Unit

    /**
     * Uses the engine's current call when it matches the intent's call id;
     * otherwise falls back to a saved draft for that id, or closes the screen.
     */
    private fun loadCurrentCall() {
        // A missing extra becomes an empty id, and a blank id accepts whatever call the engine
        // currently holds.
        val requestedCallId = intent.getStringExtra(EXTRA_CALL_ID).orEmpty()
        val currentCall = SipEngine.currentIncomingCall?.takeIf {
            requestedCallId.isBlank() || it.callId == requestedCallId
        }
        // The engine's matching call wins, otherwise the requested id is used. For example, if the
        // engine holds call "b" and the intent asks for "a", currentCall is null and callId is
        // "a", so only a stored draft for "a" can fill the screen.
        val callId = currentCall?.callId.orEmpty().ifBlank { requestedCallId }
        // If the same call is already shown, the form and state are kept as they are.
        if (incomingCall?.callId == callId) return
        // restoreDraft may set incomingCall and existingContact from a stored draft for this id.
        resetForm(); restoreDraft(callId)
        if (currentCall != null) incomingCall = currentCall
        // With neither a live engine call nor a draft, there is nothing to show, so the screen
        // closes.
        val call = incomingCall ?: run { closeCallScreen(); return }
        // A call rebuilt only from a draft is treated as ENDED, so the controls show the finished
        // text and the speaker button is disabled.
        callState = if (currentCall != null) SipEngine.callState else SipCallState.ENDED
        initializeFormFromCall(call)
        // A contact restored from the draft is shown directly, without a new CRM lookup.
        if (existingContact != null) { contactMode = ContactMode.EXISTING; statusMessage = "Βρέθηκε υπάρχων πελάτης"; render() }
        else startLookup(call, forceRefresh = false)
    }

    /**
     * The extra is removed after its first use, so a later call on the same intent cannot answer
     * twice. The call is answered only when the engine's current call is the one shown, never when
     * a draft for an older call is shown.
     */
    private fun handleAnswerIntent() {
        if (intent.getBooleanExtra(EXTRA_ANSWER, false)) {
            intent.removeExtra(EXTRA_ANSWER)
            if (SipEngine.currentIncomingCall?.callId == incomingCall?.callId) incomingCall?.let { SipService.answer(this, it.callId) }
        }
    }

    private fun initializeFormFromCall(call: IncomingSipCall) {
        // The form is filled only when both numbers are blank, so numbers restored from a draft or
        // typed by the user are not overwritten.
        if (formMobile.isBlank() && formLandline.isBlank()) { formMobile = call.phone.mobile; formLandline = call.phone.landline }
    }

    /**
     * Hidden and unknown numbers never reach the CRM and go straight to NEW. A repeat for the same
     * number, when not forced and not after an error, only re-renders. Otherwise the screen shows
     * a spinner and the lookup runs on the executor.
     */
    private fun startLookup(call: IncomingSipCall, forceRefresh: Boolean) {
        when (call.phone.kind) {
            PhoneKind.HIDDEN -> { contactMode = ContactMode.NEW; statusMessage = "Κλήση με απόκρυψη — δημιουργία νέου πελάτη"; render(); return }
            PhoneKind.UNKNOWN -> { contactMode = ContactMode.NEW; statusMessage = "Μη αναγνωρισμένη μορφή αριθμού — δημιουργία νέου πελάτη"; render(); return }
            else -> Unit
        }
        if (!forceRefresh && lookupPhone == call.phone.normalized && contactMode != ContactMode.ERROR) { render(); return }
        lookupPhone = call.phone.normalized
        contactMode = ContactMode.LOADING
        statusMessage = "Αναζήτηση πελάτη στο ERP…"
        render()
        executor.execute {
            val result = CrmApiClient(this).lookupContact(call.phone.normalized)
            runOnUiThread {
                // The result is dropped if the screen is closing or another call replaced this one
                // while the lookup ran.
                if (isFinishing || incomingCall?.callId != call.callId) return@runOnUiThread
                when (result) {
                    is LookupResult.Found -> {
                        existingContact = result.contact
                        contactMode = ContactMode.EXISTING
                        statusMessage = "Βρέθηκε υπάρχων πελάτης"
                    }
                    LookupResult.NotFound -> {
                        existingContact = null
                        contactMode = ContactMode.NEW
                        statusMessage = "Δεν βρέθηκε πελάτης — νέα εγγραφή"
                    }
                    is LookupResult.Failed -> {
                        existingContact = null
                        contactMode = ContactMode.ERROR
                        statusMessage = result.message
                    }
                }
                render()
            }
        }
    }

    private fun render() {
        if (isFinishing || isDestroyed) return
        // The text is captured before the views are thrown away. The input references are then
        // cleared so that only fields rebuilt in this pass are read later, so in EXISTING mode
        // captureForm no longer touches the name or number fields.
        captureForm()
        firstNameInput = null; lastNameInput = null; mobileInput = null; landlineInput = null
        propertyInput = null; notesInput = null
        val call = incomingCall
        val activeCall = callState == SipCallState.RINGING || callState == SipCallState.CONNECTED
        // Once the call is no longer ringing or connected, the screen may turn off again, although
        // the activity stays open for the form.
        if (!activeCall) { window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setTurnScreenOn(false) }
        val root = UiFactory.vertical(this).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.ivory))
        }
        // The header label is chosen in order: no call, then a hidden number, then the normalized
        // number, and otherwise an unknown-number label.
        root.addView(buildCallHeader(when {
            call == null -> "Χωρίς ενεργή κλήση"
            call.phone.kind == PhoneKind.HIDDEN -> "Απόκρυψη αριθμού"
            call.phone.normalized.isNotBlank() -> call.phone.normalized
            else -> "Άγνωστος αριθμός"
        }))
        root.addView(buildCallControls())

        val scroll = ScrollView(this)
        scroll.isFillViewport = true
        val content = UiFactory.vertical(this, marginDp = 12)
        scroll.addView(content)

        val status = UiFactory.statusPill(
            this,
            statusMessage,
            highlighted = contactMode == ContactMode.EXISTING || contactMode == ContactMode.NEW
        )
        val statusParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        statusParams.setMargins(dp(12), dp(10), dp(12), dp(4))
        status.layoutParams = statusParams
        content.addView(status)

        when (contactMode) {
            ContactMode.LOADING -> {
                content.addView(
                    ProgressBar(this).apply {
                        isIndeterminate = true
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            dp(90)
                        )
                    }
                )
            }
            ContactMode.ERROR -> content.addView(buildErrorPanel())
            ContactMode.EXISTING -> {
                // EXISTING is only set together with a non-null existingContact, and resetForm
                // clears both together.
                val contact = requireNotNull(existingContact)
                addAdaptivePanels(
                    content,
                    buildExistingContactPanel(contact),
                    buildInquiryPanel(existing = true)
                )
            }
            ContactMode.NEW -> addAdaptivePanels(
                content,
                buildNewContactPanel(),
                buildInquiryPanel(existing = false)
            )
        }
        if (contactMode == ContactMode.EXISTING || contactMode == ContactMode.NEW) {
            content.addView(buildNotesPanel())
        }
        // The panels are disabled after they are built by walking the finished content tree. The
        // call controls are outside content, so they stay usable during a save.
        if (isSaving) disableFormEditing(content)
        // A height of 0 with weight 1 gives the scroll view all the space left below the header
        // and the call controls.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }
    /**
     * This walks the tree recursively and disables only text fields, chips and Material buttons,
     * including the save button.
     */
    private fun disableFormEditing(view: View) {
        if (view is EditText || view is Chip || view is MaterialButton) view.isEnabled = false
        if (view is ViewGroup) repeat(view.childCount) { disableFormEditing(view.getChildAt(it)) }
    }
    private fun buildCallHeader(caller: String): View {
        val header = FrameLayout(this)
        // The right padding of 76dp leaves room for the 52dp speaker button plus its 20dp end
        // margin, which is 72dp, so the caller text never runs under the button.
        val panel = UiFactory.header(this, "Εισερχόμενη κλήση", caller).apply { setPadding(dp(20), dp(20), dp(76), dp(20)) }
        header.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        speakerButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_speaker)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ContextCompat.getColor(context, R.color.navy_dark)) }
            setPadding(dp(12), dp(12), dp(12), dp(12))
            // If setSpeakerphone reports a failure, a toast is shown. Either way the button is
            // refreshed from the engine's actual state, not from the requested one.
            setOnClickListener { if (!SipEngine.setSpeakerphone(!SipEngine.isSpeakerphoneOn())) Toast.makeText(this@IncomingCallActivity, "Δεν άλλαξε η έξοδος ήχου. Δοκίμασε ξανά.", Toast.LENGTH_SHORT).show(); updateSpeakerButton() }
        }
        header.addView(speakerButton, FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER_VERTICAL or Gravity.END).apply { setMarginEnd(dp(20)) })
        updateSpeakerButton()
        return header
    }
    /**
     * The tint is red while the speaker is on and green while it is off. The button is disabled
     * and shown at 45% opacity outside RINGING and CONNECTED.
     */
    private fun updateSpeakerButton() {
        val on = SipEngine.isSpeakerphoneOn()
        speakerButton?.apply {
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (on) R.color.red else R.color.green))
            contentDescription = if (on) "Απενεργοποίηση ανοικτής ακρόασης" else "Ενεργοποίηση ανοικτής ακρόασης"
            isEnabled = callState == SipCallState.CONNECTED || callState == SipCallState.RINGING
            alpha = if (isEnabled) 1f else .45f
        }
    }

    private fun buildNotesPanel(): View {
        val body = UiFactory.vertical(this, marginDp = 16).apply {
            addView(UiFactory.sectionTitle(this@IncomingCallActivity, "Σημειώσεις"))
            // Notes are limited to 4000 characters, and captureForm reads this field straight from
            // its EditText instead of through UiFactory.inputText.
            notesInput = UiFactory.input(this@IncomingCallActivity, "Γράψε τις σημειώσεις σου…", formNotes, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, maxLength = 4000).apply {
                setBoxBackgroundColor(ContextCompat.getColor(this@IncomingCallActivity, R.color.ivory))
                val colors = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(ContextCompat.getColor(this@IncomingCallActivity, R.color.champagne_gold), ContextCompat.getColor(this@IncomingCallActivity, R.color.beige)))
                setBoxStrokeColorStateList(colors); boxStrokeWidth = dp(1); boxStrokeWidthFocused = dp(2)
                // The typeface is copied from a throwaway UiFactory.text view so the notes use the
                // same font as the other text.
                editText?.minLines = 5; editText?.textSize = 16f; editText?.typeface = UiFactory.text(this@IncomingCallActivity, "").typeface
                editText?.gravity = Gravity.TOP or Gravity.START
                editText?.isEnabled = !isSaving
            }
            addView(notesInput)
            addView(UiFactory.text(this@IncomingCallActivity, "Με την Αποθήκευση & Κλείσιμο προστίθενται στις σημειώσεις του πελάτη.", 13, R.color.grey))
        }
        return UiFactory.card(this, body, elevationDp = 8).apply { strokeColor = ContextCompat.getColor(context, R.color.champagne_gold); setCardBackgroundColor(ContextCompat.getColor(context, R.color.ivory)) }
    }

    private fun endCall() {
        captureForm()
        // A failed hangUp blocks closing only while the engine still reports the call as ringing
        // or connected. If the call is already gone, the screen closes anyway.
        if (!SipEngine.hangUp() && (SipEngine.callState == SipCallState.CONNECTED || SipEngine.callState == SipCallState.RINGING)) {
            Toast.makeText(this, "Ο τερματισμός δεν ολοκληρώθηκε. Δοκίμασε ξανά.", Toast.LENGTH_SHORT).show()
            return
        }
        closeCallScreen()
    }
    private fun closeCallScreen() {
        // This guard stops a second close, for example from a state change racing the back button.
        // A draft notification is posted only for unsaved changes, so the user can come back to
        // the form after the screen is gone.
        if (isFinishing) return
        captureForm(); persistDraft()
        incomingCall?.let { if (!savedSuccessfully && hasDraftChanges()) CallNotificationManager.showDraft(this, it.callId) }
        runCatching {
            // Return to the launcher; a failure to start it is ignored.
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // The task is removed, so the call screen does not stay in the recent-apps list.
        finishAndRemoveTask()
    }
    /**
     * The numbers and gender are not counted because they may come prefilled from the call. A save
     * in progress counts as a change, so its data is kept as a draft until the result arrives.
     */
    private fun hasDraftChanges() = formNotes.isNotBlank() || formPropertyCode.isNotBlank() || formFirstName.isNotBlank() || formLastName.isNotBlank() || formRoles.isNotEmpty() || isSaving
    private fun persistDraft() {
        val call = incomingCall ?: return
        if (savedSuccessfully || !hasDraftChanges()) return
        // The stored contact lets restoreDraft reopen the screen in EXISTING mode without a
        // lookup. The roles are stored as a JSON array in their set order.
        draftStore.saveCallDraft(call.callId, JSONObject().put("callId", call.callId).put("phone", call.phone.normalized).put("firstName", formFirstName).put("lastName", formLastName).put("mobile", formMobile).put("landline", formLandline).put("gender", formGender.apiValue).put("roles", JSONArray(formRoles.toList())).put("propertyCode", formPropertyCode).put("notes", formNotes).apply { existingContact?.let { put("contact", it.toJson()) } }.toString())
    }
    private fun restoreDraft(callId: String) {
        // A missing or unparseable draft returns early and leaves all state unchanged.
        val json = draftStore.loadCallDraft(callId)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return
        // The call is rebuilt from the draft alone, with two empty strings and a phone
        // reclassified from the stored normalized number, so the number kind, such as HIDDEN, is
        // derived again.
        incomingCall = IncomingSipCall(callId, "", "", PhoneClassifier.classify(json.optString("phone")))
        formFirstName = json.optString("firstName"); formLastName = json.optString("lastName"); formMobile = json.optString("mobile"); formLandline = json.optString("landline")
        // An unknown or missing gender value falls back to UNSPECIFIED.
        formGender = Gender.entries.firstOrNull { it.apiValue == json.optString("gender") } ?: Gender.UNSPECIFIED
        formRoles.clear(); val roles = json.optJSONArray("roles") ?: JSONArray(); repeat(roles.length()) { formRoles.add(roles.getString(it)) }
        formPropertyCode = json.optString("propertyCode"); formNotes = json.optString("notes")
        existingContact = json.optJSONObject("contact")?.let { ContactRecord.fromJson(it) }
    }
    /**
     * Everything tied to one call is cleared together, including the saving flags, so a save still
     * running for the previous call cannot mark the new call as saved or saving.
     */
    private fun resetForm() { firstNameInput = null; lastNameInput = null; mobileInput = null; landlineInput = null; propertyInput = null; notesInput = null; incomingCall = null; existingContact = null; lookupPhone = ""; formFirstName = ""; formLastName = ""; formMobile = ""; formLandline = ""; formGender = Gender.UNSPECIFIED; formRoles.clear(); formPropertyCode = ""; formNotes = ""; contactMode = ContactMode.LOADING; savedSuccessfully = false; isSaving = false }

    private fun buildCallControls(): View {
        val panel = UiFactory.horizontal(this, marginDp = 10)
        panel.gravity = Gravity.CENTER
        panel.setBackgroundColor(ContextCompat.getColor(this, R.color.navy_dark))
        // RINGING offers reject and answer, CONNECTED offers hang up and mute, and any other state
        // shows only a finished-call text.
        when (callState) {
            SipCallState.RINGING -> {
                panel.addView(actionButton("Απόρριψη", R.color.red) { endCall() })
                // The answer goes through SipService, and the new state comes back through
                // onCallStateChanged, which re-renders the controls.
                panel.addView(actionButton("Απάντηση", R.color.green) { incomingCall?.let { SipService.answer(this, it.callId) } })
            }
            SipCallState.CONNECTED -> {
                panel.addView(actionButton("Τερματισμός", R.color.red) { endCall() })
                panel.addView(actionButton(if (SipEngine.isMicrophoneMuted()) "Άνοιγμα μικροφώνου" else "Σίγαση", R.color.champagne_gold) {
                    // render runs again so the button label follows the new mute state.
                    SipEngine.setMicrophoneMuted(!SipEngine.isMicrophoneMuted()); render()
                })
            }
            else -> panel.addView(UiFactory.text(this, "Η τηλεφωνική κλήση ολοκληρώθηκε", 14, R.color.beige, true))
        }
        return panel
    }

    private fun actionButton(label: String, colorRes: Int, action: () -> Unit): MaterialButton {
        return MaterialButton(this).apply {
            text = label
            isAllCaps = false
            // Only the gold background gets navy text, and all other colors get white text for
            // contrast.
            setTextColor(ContextCompat.getColor(context, if (colorRes == R.color.champagne_gold) R.color.navy else R.color.white))
            backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, colorRes))
            cornerRadius = dp(18)
            setOnClickListener { action() }
            // A width of 0 with weight 1 splits the row evenly between the two buttons.
            layoutParams = LinearLayout.LayoutParams(
                0,
                dp(52),
                1f
            ).apply { setMargins(dp(6), 0, dp(6), 0) }
        }
    }

    private fun buildErrorPanel(): View {
        val content = UiFactory.vertical(this, marginDp = 16).apply {
            addView(UiFactory.sectionTitle(this@IncomingCallActivity, "Δεν ήταν δυνατή η αναζήτηση στο ERP"))
            addView(UiFactory.text(this@IncomingCallActivity, statusMessage, 14, R.color.red))
            addView(
                UiFactory.primaryButton(this@IncomingCallActivity, "Επανάληψη αναζήτησης") {
                    // The forced flag repeats the lookup even for the same number after a failure.
                    incomingCall?.let { startLookup(it, forceRefresh = true) }
                }
            )
            addView(
                UiFactory.secondaryButton(
                    this@IncomingCallActivity,
                    "Νέα εγγραφή χωρίς αναζήτηση"
                ) {
                    // This skips the lookup and lets the user fill in a new contact by hand.
                    contactMode = ContactMode.NEW
                    statusMessage = "Χειροκίνητη δημιουργία νέου πελάτη"
                    render()
                }
            )
        }
        return UiFactory.card(this, content)
    }

    private fun buildExistingContactPanel(contact: ContactRecord): View {
        val content = UiFactory.vertical(this, marginDp = 16).apply {
            addView(UiFactory.sectionTitle(this@IncomingCallActivity, "Καρτέλα Πελάτη"))
            addView(UiFactory.text(this@IncomingCallActivity, contact.displayName, 23, R.color.navy, true))
            // Each detail row is added only when it has a value. The role chips are disabled, so
            // the card is read-only.
            if (contact.mobile.isNotBlank()) addDetail("Κινητό", contact.mobile)
            if (contact.landline.isNotBlank()) addDetail("Σταθερό", contact.landline)
            if (contact.email.isNotBlank()) addDetail("Email", contact.email)
            if (contact.gender != Gender.UNSPECIFIED) addDetail("Φύλο", contact.gender.greekLabel)
            if (contact.roles.isNotEmpty()) {
                addView(
                    UiFactory.text(
                        this@IncomingCallActivity,
                        "Ιδιότητα",
                        14,
                        R.color.grey,
                        true
                    ).apply { setPadding(0, dp(12), 0, dp(5)) }
                )
                addView(
                    ChipGroup(this@IncomingCallActivity).apply {
                        isSingleLine = false
                        contact.roles.forEach { role ->
                            addView(UiFactory.chip(this@IncomingCallActivity, role, true).apply { isEnabled = false })
                        }
                    }
                )
            }
            addView(
                UiFactory.text(
                    this@IncomingCallActivity,
                    "Η καρτέλα άνοιξε αυτόματα από τον αριθμό της κλήσης.",
                    13,
                    R.color.green
                ).apply { setPadding(0, dp(14), 0, 0) }
            )
        }
        return content
    }

    /**
     * The label takes 35% and the value 65% of the row width.
     */
    private fun LinearLayout.addDetail(label: String, value: String) {
        addView(
            UiFactory.horizontal(this@IncomingCallActivity).apply {
                addView(
                    UiFactory.text(this@IncomingCallActivity, label, 14, R.color.grey, true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .35f)
                )
                addView(
                    UiFactory.text(this@IncomingCallActivity, value, 15, R.color.navy),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .65f)
                )
                setPadding(0, dp(7), 0, dp(7))
            }
        )
    }

    private fun buildNewContactPanel(): View {
        val content = UiFactory.vertical(this, marginDp = 16)
        content.addView(UiFactory.sectionTitle(this, "Νέα Εγγραφή Πελάτη"))
        firstNameInput = UiFactory.input(this, "Όνομα", formFirstName)
        lastNameInput = UiFactory.input(this, "Επώνυμο", formLastName)
        // Phone fields get the phone keyboard and are limited to 10 characters, which matches the
        // 10-digit patterns that save checks.
        mobileInput = UiFactory.input(this, "Κινητό", formMobile, InputType.TYPE_CLASS_PHONE, 10)
        landlineInput = UiFactory.input(this, "Σταθερό", formLandline, InputType.TYPE_CLASS_PHONE, 10)
        content.addView(requireNotNull(firstNameInput))
        content.addView(requireNotNull(lastNameInput))
        content.addView(requireNotNull(mobileInput))
        content.addView(requireNotNull(landlineInput))
        content.addView(
            UiFactory.text(this, "Φύλο", 15, R.color.navy, true).apply {
                setPadding(0, dp(8), 0, dp(4))
            }
        )
        // With single selection and no selection required, either chip can be unchecked to clear
        // the gender. Each chip gets a generated id because ChipGroup tracks its selection by view
        // id.
        val gender = ChipGroup(this).apply { isSingleSelection = true; isSelectionRequired = false }
        // Unchecking resets the gender only if this chip's value is still the stored one. When the
        // user switches from male to female, the male chip's unchecked event leaves FEMALE in
        // place, whichever event fires first.
        gender.addView(UiFactory.chip(this, "Άνδρας", formGender == Gender.MALE).apply { id = View.generateViewId(); setOnCheckedChangeListener { _, checked -> if (checked) formGender = Gender.MALE else if (formGender == Gender.MALE) formGender = Gender.UNSPECIFIED } })
        gender.addView(UiFactory.chip(this, "Γυναίκα", formGender == Gender.FEMALE).apply { id = View.generateViewId(); setOnCheckedChangeListener { _, checked -> if (checked) formGender = Gender.FEMALE else if (formGender == Gender.FEMALE) formGender = Gender.UNSPECIFIED } })
        content.addView(gender)
        return content
    }

    private fun buildInquiryPanel(existing: Boolean): View {
        val content = UiFactory.vertical(this, marginDp = 16)
        content.addView(UiFactory.sectionTitle(this, if (existing) "Νέα Ζήτηση" else "Ιδιότητα & Ζήτηση"))
        // Roles can be picked only for a new contact, because save uses an existing contact's own
        // roles.
        if (!existing) {
            content.addView(
                UiFactory.text(
                    this,
                    "Ιδιότητα",
                    15,
                    R.color.navy,
                    true
                ).apply { setPadding(0, 0, 0, dp(5)) }
            )
            content.addView(
                ChipGroup(this).apply {
                    isSingleLine = false
                    ContactRoles.all.forEach { role ->
                        addView(
                            UiFactory.chip(
                                this@IncomingCallActivity,
                                role,
                                checked = role in formRoles
                            ).apply {
                                setOnCheckedChangeListener { _, isChecked ->
                                    if (isChecked) formRoles.add(role) else formRoles.remove(role)
                                }
                            }
                        )
                    }
                }
            )
        }
        content.addView(UiFactory.text(this, "Ο/Η Πελάτης/α ενδιαφέρεται για το ακίνητο με κωδικό:", 14, R.color.navy, true).apply { setPadding(0, dp(16), 0, dp(5)) })
        // The property code takes digits only, up to 10, and save checks the same limit.
        propertyInput = UiFactory.input(this,
            "Έως 10 αριθμητικά ψηφία",
            formPropertyCode, InputType.TYPE_CLASS_NUMBER, 10
        )
        content.addView(requireNotNull(propertyInput))
        content.addView(UiFactory.text(this, "Αν συμπληρωθεί κωδικός, θα δημιουργηθεί αυτόματα νέα Ζήτηση στο ERP.", 13, R.color.grey))
        // The button shows a saving label and is disabled while a save runs, because it is rebuilt
        // on each render.
        saveButton = UiFactory.primaryButton(this, "Αποθήκευση & Κλείσιμο") { save() }
        saveButton?.isEnabled = !isSaving
        saveButton?.text = if (isSaving) "Αποθήκευση…" else "Αποθήκευση & Κλείσιμο"
        content.addView(saveButton)
        return content
    }

    private fun addAdaptivePanels(parent: LinearLayout, leftContent: View, rightContent: View) {
        val left = UiFactory.card(this, leftContent, elevationDp = 8)
        val right = UiFactory.card(this, rightContent, elevationDp = 8)
        // At 600dp or wider the two cards sit side by side, with the right card slightly wider at
        // 1.05 against 0.95. Narrower screens stack them.
        val wide = resources.configuration.screenWidthDp >= 600
        if (wide) {
            parent.addView(
                UiFactory.horizontal(this).apply {
                    gravity = Gravity.TOP
                    addView(
                        left,
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .95f).apply {
                            setMargins(dp(8), dp(8), dp(8), dp(8))
                        }
                    )
                    addView(
                        right,
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.05f).apply {
                            setMargins(dp(8), dp(8), dp(8), dp(8))
                        }
                    )
                }
            )
        } else {
            parent.addView(left)
            parent.addView(right)
        }
    }

    /**
     * Only views built in the last render are read, and fields whose view is absent keep their
     * stored value.
     */
    private fun captureForm() {
        firstNameInput?.let { formFirstName = UiFactory.inputText(it) }
        lastNameInput?.let { formLastName = UiFactory.inputText(it) }
        mobileInput?.let { formMobile = UiFactory.inputText(it) }
        landlineInput?.let { formLandline = UiFactory.inputText(it) }
        propertyInput?.let { formPropertyCode = UiFactory.inputText(it) }
        notesInput?.let { formNotes = it.editText?.text?.toString().orEmpty() }
    }

    /**
     * Checks run in order and stop at the first failure with a toast or a field error. A name is
     * needed only for a new contact. For example, "6912345678" passes the mobile check, which
     * needs 69 plus 8 digits, and "2101234567" passes the landline check, which needs 2 plus 9
     * digits.
     */
    private fun save() {
        if (isSaving) return
        captureForm()
        val call = incomingCall ?: run {
            Toast.makeText(this, "Δεν υπάρχουν στοιχεία κλήσης", Toast.LENGTH_LONG).show()
            return
        }
        val existing = existingContact
        if (existing == null && formFirstName.isBlank() && formLastName.isBlank()) {
            Toast.makeText(this, "Συμπλήρωσε όνομα ή επώνυμο", Toast.LENGTH_LONG).show()
            return
        }
        val mobileValid = formMobile.isBlank() || formMobile.matches(Regex("^69\\d{8}$"))
        if (!mobileValid) {
            mobileInput?.error = "Το κινητό πρέπει να είναι 69xxxxxxxx"
            return
        }
        if (formLandline.isNotBlank() && !formLandline.matches(Regex("^2\\d{9}$"))) {
            landlineInput?.error = "Το σταθερό πρέπει να είναι 2xxxxxxxxx"
            return
        }
        if (formPropertyCode.isNotBlank() && !formPropertyCode.matches(Regex("^\\d{1,10}$"))) {
            propertyInput?.error = "Έως 10 αριθμητικά ψηφία"
            return
        }
        // For each field the existing contact's value wins over the form's, and the form supplies
        // it only when there is no existing contact.
        val draft = ContactDraft(
            existing?.firstName ?: formFirstName,
            existing?.lastName ?: formLastName,
            existing?.mobile ?: formMobile,
            existing?.landline ?: formLandline,
            existing?.gender ?: formGender,
            existing?.roles ?: formRoles.toList()
        )
        // The values are copied on the UI thread before the background task runs, so later edits
        // or resets do not change the request.
        val propertyCode = formPropertyCode
        val notes = formNotes
        // The draft is saved before the request starts, so the data survives if the process dies
        // during the save, and render then locks the form.
        isSaving = true
        persistDraft()
        render()
        executor.execute {
            val result = CrmApiClient(this).saveContactAndInquiry(
                existingContact = existing,
                draft = draft,
                propertyCode = propertyCode,
                callId = call.callId,
                callerNumber = call.phone.normalized,
                notes = notes
            )
            runOnUiThread {
                // Another call may have replaced this one while saving. Flags and UI change only
                // if this call is still shown, but the draft is cleared and its notification
                // cancelled for the saved call id in every case.
                val stillCurrent = incomingCall?.callId == call.callId
                if (stillCurrent) isSaving = false
                when (result) {
                    is SaveResult.Success -> {
                        if (stillCurrent) savedSuccessfully = true
                        draftStore.clearCallDraft(call.callId)
                        CallNotificationManager.cancelDraft(this, call.callId)
                        if (stillCurrent && !isFinishing && !isDestroyed) showSuccess(result)
                    }
                    is SaveResult.Failed -> {
                        if (stillCurrent) {
                            // A contact returned with the failure replaces existingContact, so a
                            // retry sends it as an existing contact.
                            existingContact = result.contact ?: existingContact
                            persistDraft()
                            if (!isFinishing && !isDestroyed) {
                                statusMessage = result.message
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                                render()
                            } else {
                                // If the screen is already closing, a notification lets the user
                                // come back to the unsaved form.
                                CallNotificationManager.showDraft(this, call.callId)
                            }
                        } else {
                            // When another call is shown, the saved call's stored draft is updated
                            // directly with any returned contact, and then the user is notified.
                            draftStore.loadCallDraft(call.callId)?.let { json ->
                                val value = JSONObject(json)
                                result.contact?.let { value.put("contact", it.toJson()) }
                                draftStore.saveCallDraft(call.callId, value.toString())
                            }
                            CallNotificationManager.showDraft(this, call.callId)
                        }
                    }
                }
            }
        }
    }

    private fun showSuccess(result: SaveResult.Success) {
        // The inquiry code falls back to its id, and if both are blank the message names no code.
        // Without an inquiry, the extra line is empty.
        val inquiryMessage = result.inquiry?.let {
            val code = it.displayCode.ifBlank { it.id }
            "\nΔημιουργήθηκε η Ζήτηση${if (code.isNotBlank()) ": $code" else ""}."
        }.orEmpty()
        // The dialog cannot be cancelled, so only its button closes the call screen after a
        // successful save.
        MaterialAlertDialogBuilder(this)
            .setTitle("Η εγγραφή ολοκληρώθηκε")
            .setMessage("Ο πελάτης αποθηκεύτηκε επιτυχώς.$inquiryMessage")
            .setPositiveButton("Κλείσιμο") { _, _ -> closeCallScreen() }
            .setCancelable(false)
            .show()
    }

    /**
     * This converts dp to pixels and truncates the result. For example, with a density of 2.75,
     * 18dp becomes 49.5 and then 49px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
