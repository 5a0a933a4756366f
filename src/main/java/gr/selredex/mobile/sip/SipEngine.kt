/*
 * Runs one Linphone SIP core that registers a single account, handles incoming calls, and mirrors
 * its state to observers and to a broadcast limited to this app's package. start builds the core
 * from AppSettings and stop tears it down; both are synchronized, and stop resets every published
 * field. The core listener sends registration and call events into handleIncomingCall, finishCall
 * and notifyCallState. Those update the volatile fields, notify each SipEngineObserver and call
 * broadcastState. Only one call is tracked in currentCall, and an incoming call that arrives while
 * another is tracked is declined as busy.
 */
package gr.selredex.mobile.sip

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.PhoneClassifier
import java.util.concurrent.CopyOnWriteArraySet
import org.linphone.core.Account
import org.linphone.core.Address
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

object SipEngine {
    private const val TAG = "SampleCoSipEngine"
    /**
     * Action of the broadcast sent by broadcastState. Each broadcast carries the message extra
     * plus exactly one of the registration or call state extras, holding the enum name.
     */
    const val ACTION_SIP_STATE = "gr.selredex.mobile.SIP_STATE"
    const val EXTRA_REGISTRATION_STATE = "registrationState"
    const val EXTRA_CALL_STATE = "callState"
    const val EXTRA_MESSAGE = "message"

    /**
     * Null while no core runs; start assigns it only after the account is added, and both a failed
     * start and stop clear it.
     */
    private var core: Core? = null
    /**
     * Settings the running core was built from, which start compares to skip a rebuild; null
     * whenever no core runs.
     */
    private var lastSettings: AppSettings? = null
    private var appContext: Context? = null
    /**
     * A copy-on-write set lets observers be added or removed while a forEach notification is
     * iterating, and it stores a duplicate observer only once.
     */
    private val observers = CopyOnWriteArraySet<SipEngineObserver>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These fields are volatile because other threads may read them, while writes come from
     * listener callbacks and from start and stop.
     */
    @Volatile
    var registrationState: RegistrationState = RegistrationState.None
        private set

    @Volatile
    var registrationMessage: String = "Δεν έχει ξεκινήσει"
        private set

    @Volatile
    var callState: SipCallState = SipCallState.IDLE
        private set

    @Volatile
    private var callMessage: String = "Αναμονή για κλήση"

    @Volatile
    var currentIncomingCall: IncomingSipCall? = null
        private set

    /**
     * The only call tracked; listener events for any other call are ignored by the equality checks
     * below.
     */
    private var currentCall: Call? = null

    private val coreListener = object : CoreListenerStub() {
        // Fires on any output device change, so observers re-read the speaker state rather than
        // receiving the device.
        override fun onAudioDeviceChanged(core: Core, audioDevice: AudioDevice) {
            observers.forEach { it.onAudioRouteChanged(isSpeakerphoneOn()) }
        }

        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String,
        ) {
            registrationState = state
            // A blank library message is replaced by the enum name, so an empty message with Ok
            // publishes "Ok".
            registrationMessage = message.ifBlank { state.name }
            observers.forEach { it.onRegistrationChanged(state, registrationMessage) }
            broadcastState(state.name, null, registrationMessage)
        }

        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            Log.i(TAG, "Call state=${state} message=$message")
            // IncomingEarlyMedia can follow IncomingReceived for the same call; the first guard in
            // handleIncomingCall turns the second event into a no-op.
            when (state) {
                Call.State.IncomingReceived,
                Call.State.IncomingEarlyMedia,
                -> handleIncomingCall(call)

                // Both states can arrive for one call, so this branch may run twice. It re-applies
                // a speaker route that was requested earlier in this call and shows the ongoing
                // notification again.
                Call.State.Connected,
                Call.State.StreamsRunning,
                -> {
                    if (currentCall == call) {
                        currentCall = call
                        if (speakerRequested) setSpeakerphone(true)
                        notifyCallState(SipCallState.CONNECTED, "Η κλήση είναι ενεργή")
                        appContext?.let { context ->
                            currentIncomingCall?.let { incoming ->
                                CallNotificationManager.showOngoing(context, incoming)
                            }
                        }
                    }
                }

                // End and Released both arrive for one call. finishCall clears currentCall on the
                // first, so the second is ignored and finishCall runs once.
                Call.State.End,
                Call.State.Released,
                -> {
                    if (currentCall == call) {
                        finishCall(SipCallState.ENDED, "Η κλήση ολοκληρώθηκε")
                    }
                }

                Call.State.Error -> {
                    if (currentCall == call) {
                        finishCall(SipCallState.ERROR, message.ifBlank { "Η κλήση τερματίστηκε με σφάλμα" })
                    }
                }

                else -> Unit
            }
        }
    }

    @Synchronized
    fun start(context: Context, settings: AppSettings) {
        appContext = context.applicationContext
        // Missing SIP details publish Failed without building a core.
        if (!settings.isSipConfigured) {
            // A running core must not stay registered with the old account.
            stop()
            updateRegistration(RegistrationState.Failed, "Δεν έχουν συμπληρωθεί τα στοιχεία SIP")
            return
        }

        // Already running with the same account settings: nothing to do.
        val previous = lastSettings
        // Only these five fields are compared, so other AppSettings changes do not restart a
        // running core.
        if (core != null && previous != null &&
            previous.sipExtension == settings.sipExtension &&
            previous.sipPassword == settings.sipPassword &&
            previous.pbxHost == settings.pbxHost &&
            previous.pbxPort == settings.pbxPort &&
            previous.sipTransport == settings.sipTransport
        ) {
            return
        }

        // Ends any tracked call and resets all state before the new core replaces the old one.
        stop()
        appContext = context.applicationContext
        lastSettings = settings

        val factory = Factory.instance()
        factory.setDebugMode(false, "SampleCo")
        // Auto-iterate lets the core process its own events without an external iterate loop, and
        // the listener is attached before anything can fire.
        val newCore = factory.createCore(null, null, context.applicationContext).apply {
            addListener(coreListener)
            setAutoIterateEnabled(true)
            setKeepAliveEnabled(true)
            setNativeRingingEnabled(true)
            config.setInt("sip", "keepalive_period", 25_000)
        }

        // The match ignores case, so "tls" gives Tls; any other value, blank included, falls back
        // to UDP.
        val transportType = when (settings.sipTransport.uppercase()) {
            "TCP" -> TransportType.Tcp
            "TLS" -> TransportType.Tls
            else -> TransportType.Udp
        }

        val host = settings.pbxHost.trim()
        // Extension 101 with host H gives sip:101@H. requireNotNull throws
        // IllegalArgumentException with the given message when parsing returns null.
        val identity: Address = requireNotNull(factory.createAddress("sip:${settings.sipExtension}@$host")) {
            "Μη έγκυρη SIP ταυτότητα"
        }
        // Port 5060 gives sip:H:5060, and the transport chosen above is then set on that address.
        val server: Address = requireNotNull(factory.createAddress("sip:$host:${settings.pbxPort}")) {
            "Μη έγκυρη διεύθυνση Asterisk"
        }
        server.transport = transportType

        // The user name is the extension and the password is given in plain form, with the trimmed
        // host as domain; user id, hash, realm and algorithm stay null.
        val authInfo = factory.createAuthInfo(
            settings.sipExtension,
            null,
            settings.sipPassword,
            null,
            null,
            host,
            null,
        )

        // Registration is requested for 300 seconds, and requests go through the server address as
        // outbound proxy.
        val params = newCore.createAccountParams().apply {
            identityAddress = identity
            serverAddress = server
            setRegisterEnabled(true)
            setOutboundProxyEnabled(true)
            expires = 300
        }
        val account = newCore.createAccount(params)
        newCore.addAuthInfo(authInfo)
        newCore.addAccount(account)
        newCore.defaultAccount = account
        core = newCore

        // Progress is published before the core starts; the listener reports the actual outcome
        // later.
        updateRegistration(RegistrationState.Progress, "Σύνδεση με το Asterisk…")
        try {
            newCore.start()
        } catch (throwable: Throwable) {
            runCatching { newCore.removeListener(coreListener) }
            runCatching { newCore.stop() }
            core = null
            lastSettings = null
            updateRegistration(
                RegistrationState.Failed,
                throwable.message ?: "Αποτυχία εκκίνησης του SIP client",
            )
            throw throwable
        }
    }

    /**
     * start also calls this before building a core.
     */
    @Synchronized
    fun stop() {
        // A tracked call ends with the core: its notification goes and observers hear the end.
        if (currentCall != null) finishCall(SipCallState.ENDED, "Η κλήση ολοκληρώθηκε")
        // runCatching keeps a failing core shutdown from skipping the reset below. That reset
        // itself notifies no observer and sends no broadcast.
        runCatching {
            core?.removeListener(coreListener)
            core?.stop()
        }
        core = null
        currentCall = null
        currentIncomingCall = null
        lastSettings = null
        callState = SipCallState.IDLE
        callMessage = "Αναμονή για κλήση"
        registrationState = RegistrationState.None
        registrationMessage = "Δεν έχει ξεκινήσει"
    }

    /**
     * Replays the current registration, any incoming call and the call state to the new observer
     * at once, on the caller's thread.
     */
    fun addObserver(observer: SipEngineObserver) {
        observers += observer
        observer.onRegistrationChanged(registrationState, registrationMessage)
        currentIncomingCall?.let(observer::onIncomingCall)
        observer.onCallStateChanged(callState, callMessage)
    }

    fun removeObserver(observer: SipEngineObserver) {
        observers -= observer
    }

    /**
     * Falls back to the core's current call when none is tracked. Returns true only when accept
     * returns 0, and false when there is no call.
     */
    fun acceptCurrentCall(): Boolean {
        val call = currentCall ?: core?.currentCall
        return call?.accept() == 0
    }

    /**
     * terminate serves both declining a ringing call and hanging up; the End state that follows
     * runs finishCall.
     */
    fun declineCurrentCall(): Boolean {
        val call = currentCall ?: core?.currentCall
        return call?.terminate() == 0
    }

    fun hangUp(): Boolean = declineCurrentCall()

    fun setMicrophoneMuted(muted: Boolean) {
        core?.isMicEnabled = !muted
    }

    /**
     * Returns false when no core exists.
     */
    fun isMicrophoneMuted(): Boolean = core?.isMicEnabled == false

    /**
     * Set by setSpeakerphone and read when the call connects. finishCall and each new incoming
     * call reset it.
     */
    private var speakerRequested = false
    private var previousOutputDeviceId: String? = null

    fun isSpeakerphoneOn(): Boolean {
        val device = currentCall?.outputAudioDevice ?: core?.outputAudioDevice
        return device?.type == AudioDevice.Type.Speaker
    }

    /**
     * Returns false without a core, a tracked call or a matching playback device, or when setting
     * the device throws. Otherwise it returns whether the route now matches the request. Example:
     * earpiece e1 active, enable stores e1 and picks the speaker; disable then picks e1 if it is
     * still listed, else the first earpiece.
     */
    fun setSpeakerphone(enabled: Boolean): Boolean {
        val currentCore = core ?: return false
        val call = currentCall ?: return false
        val devices = currentCore.audioDevices.filter {
            it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
        }
        val currentDevice = call.outputAudioDevice ?: currentCore.outputAudioDevice
        // The device is saved only when leaving a non-speaker route, so repeated enable calls keep
        // the original device.
        if (enabled && currentDevice?.type != AudioDevice.Type.Speaker) {
            previousOutputDeviceId = currentDevice?.id
        }
        // When switching back, prefer the device used before the speaker, else the earpiece.
        val target = if (enabled) {
            devices.firstOrNull { it.type == AudioDevice.Type.Speaker }
        } else {
            devices.firstOrNull { it.id == previousOutputDeviceId && it.type != AudioDevice.Type.Speaker }
                ?: devices.firstOrNull { it.type == AudioDevice.Type.Earpiece }
        } ?: return false
        return runCatching {
            call.outputAudioDevice = target
            speakerRequested = enabled
            observers.forEach { observer -> observer.onAudioRouteChanged(isSpeakerphoneOn()) }
            isSpeakerphoneOn() == enabled
        }.getOrDefault(false)
    }

    /**
     * Runs on the main looper. It is skipped while a call rings or is connected, or while
     * registration is Ok or in Progress; any other state triggers a refresh.
     */
    fun refreshRegistrationIfNeeded() {
        mainHandler.post {
            if (callState == SipCallState.RINGING || callState == SipCallState.CONNECTED) return@post
            if (registrationState == RegistrationState.Ok || registrationState == RegistrationState.Progress) return@post
            core?.refreshRegisters()
        }
    }

    /**
     * A reachable network also forces re-registration; an unreachable one only informs the core.
     */
    fun setNetworkReachable(reachable: Boolean) {
        mainHandler.post {
            core?.setNetworkReachable(reachable)
            if (reachable) core?.refreshRegisters()
        }
    }

    private fun handleIncomingCall(call: Call) {
        // A repeated event for the tracked call is ignored. A different call while one is tracked
        // is declined as busy and leaves the engine state unchanged.
        if (currentCall == call && currentIncomingCall != null) return
        if (currentCall != null) {
            call.decline(Reason.Busy)
            return
        }

        // Per-call audio state starts fresh, with the microphone unmuted.
        speakerRequested = false
        previousOutputDeviceId = null
        core?.isMicEnabled = true
        currentCall = call
        val remoteAddress = call.remoteAddress
        val username = remoteAddress.username.orEmpty()
        val displayName = remoteAddress.displayName.orEmpty()
        val classification = PhoneClassifier.classify(username)
        // Without a non-blank call log id, the time in milliseconds and the hash code form the id,
        // so 1000 and 42 give "1000-42".
        val callId = call.callLog?.callId
            ?.takeIf { it.isNotBlank() }
            ?: "${System.currentTimeMillis()}-${call.hashCode()}"
        val incomingCall = IncomingSipCall(
            callId = callId,
            remoteUri = remoteAddress.asStringUriOnly(),
            displayName = displayName,
            phone = classification,
        )
        currentIncomingCall = incomingCall
        observers.forEach { it.onIncomingCall(incomingCall) }
        notifyCallState(SipCallState.RINGING, "Εισερχόμενη κλήση")
        appContext?.let { CallNotificationManager.showIncoming(it, incomingCall) }
    }

    /**
     * Cancels the notification and clears call tracking and audio state before publishing the
     * final state, so observers never see a stale call.
     */
    private fun finishCall(state: SipCallState, message: String) {
        appContext?.let(CallNotificationManager::cancelCall)
        currentCall = null
        currentIncomingCall = null
        speakerRequested = false
        previousOutputDeviceId = null
        core?.isMicEnabled = true
        notifyCallState(state, message)
    }

    private fun notifyCallState(state: SipCallState, message: String) {
        callState = state
        callMessage = message
        observers.forEach { it.onCallStateChanged(state, message) }
        broadcastState(null, state.name, message)
    }

    private fun updateRegistration(state: RegistrationState, message: String) {
        registrationState = state
        registrationMessage = message
        observers.forEach { it.onRegistrationChanged(state, message) }
        broadcastState(state.name, null, message)
    }

    private fun broadcastState(registration: String?, call: String?, message: String) {
        // Nothing is sent before start has stored a context; setPackage keeps the broadcast within
        // this app.
        val context = appContext ?: return
        Intent(ACTION_SIP_STATE)
            .setPackage(context.packageName)
            .apply {
                registration?.let { putExtra(EXTRA_REGISTRATION_STATE, it) }
                call?.let { putExtra(EXTRA_CALL_STATE, it) }
                putExtra(EXTRA_MESSAGE, message)
            }
            .also(context::sendBroadcast)
    }
}
