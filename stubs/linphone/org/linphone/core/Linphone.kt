/*
 * STAND-IN for the linphone SDK (org.linphone.core), which no registry here serves and which needs a
 * phone's audio and native libraries. Only the members SipEngine calls, behaving plainly from their
 * inputs: registration follows the account and auth info given, calls move through their states,
 * and Pbx.offerCall plays the office PBX offering a call. No network, no audio. Callbacks run on the
 * calling thread.
 */
package org.linphone.core

import android.content.Context
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }

enum class TransportType { Udp, Tcp, Tls }

enum class Reason { None, Declined, Busy }

class Factory private constructor() {
    fun setDebugMode(enable: Boolean, tag: String) = Unit

    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context?): Core = Core()

    /** Parses `sip:user@host:port;transport=x`, optionally as `"Name" <sip:...>`; null for anything else. */
    fun createAddress(text: String): Address? {
        val match = ADDRESS.matchEntire(text.trim()) ?: return null
        val (name, user, host, port, params) = match.destructured
        val transport = Regex("transport=(\\w+)").find(params)?.groupValues?.get(1)?.lowercase()
        return Address(
            username = user.ifEmpty { null },
            domain = host,
            port = port.toIntOrNull() ?: 0,
            displayName = name.trim().ifEmpty { null },
        ).apply { this.transport = TransportType.entries.firstOrNull { it.name.lowercase() == transport } ?: TransportType.Udp }
    }

    /**
     * Only the username and password are kept here, whereas linphone's AuthInfo also keeps the
     * userid, ha1, realm, domain and algorithm passed in.
     */
    fun createAuthInfo(
        username: String,
        userid: String?,
        passwd: String?,
        ha1: String?,
        realm: String?,
        domain: String?,
        algorithm: String?,
    ): AuthInfo = AuthInfo(username, passwd)

    companion object {
        private val ADDRESS = Regex("^(?:\"?([^\"<]*)\"?\\s*<)?sips?:(?:([^@;>:]+)@)?([^:;>@\\s]+)(?::(\\d+))?([^>]*)>?$")
        private val instance = Factory()

        fun instance(): Factory = instance
    }
}

class Address(val username: String?, val domain: String, val port: Int, val displayName: String?) {
    var transport: TransportType = TransportType.Udp

    fun asStringUriOnly(): String = buildString {
        append("sip:")
        username?.let { append(it).append('@') }
        append(domain)
        if (port > 0) append(':').append(port)
        if (transport != TransportType.Udp) append(";transport=").append(transport.name.lowercase())
    }
}

class AuthInfo(val username: String, val password: String?)

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var expires: Int = 3600
    var registerEnabled = false
        private set

    fun setRegisterEnabled(enabled: Boolean) { registerEnabled = enabled }
    fun setOutboundProxyEnabled(enabled: Boolean) = Unit
}

class Account(val params: AccountParams)

class Config {
    /**
     * The value is dropped here, while linphone's Config stores it under the section and key.
     */
    fun setInt(section: String, key: String, value: Int) = Unit
}

class CallLog(val callId: String)

class AudioDevice(val id: String, val type: Type, private val capabilities: Set<Capabilities>) {
    enum class Type { Earpiece, Speaker }
    enum class Capabilities { CapabilityRecord, CapabilityPlay }

    fun hasCapability(capability: Capabilities): Boolean = capability in capabilities
}

open class CoreListenerStub {
    open fun onAudioDeviceChanged(core: Core, audioDevice: AudioDevice) = Unit
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) = Unit
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) = Unit
}

class Core internal constructor() {
    private val listeners = CopyOnWriteArrayList<CoreListenerStub>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val accounts = mutableListOf<Account>()
    private val calls = CopyOnWriteArrayList<Call>()
    private var started = false
    private var reachable = true
    val config = Config()
    var defaultAccount: Account? = null
    var isMicEnabled = true
    val audioDevices = listOf(
        AudioDevice("earpiece", AudioDevice.Type.Earpiece, setOf(AudioDevice.Capabilities.CapabilityPlay, AudioDevice.Capabilities.CapabilityRecord)),
        AudioDevice("speaker", AudioDevice.Type.Speaker, setOf(AudioDevice.Capabilities.CapabilityPlay)),
    )
    var outputAudioDevice: AudioDevice? = audioDevices[0]

    /** The connected call if there is one, else the oldest live call. */
    val currentCall: Call?
        get() = calls.firstOrNull { it.state == Call.State.StreamsRunning } ?: calls.firstOrNull { it.isLive }

    fun addListener(listener: CoreListenerStub) { listeners += listener }
    fun removeListener(listener: CoreListenerStub) { listeners -= listener }
    /**
     * These three setters do nothing in this stub, whereas in linphone they switch on the core's
     * automatic iteration, SIP keep-alives and native ringing.
     */
    fun setAutoIterateEnabled(enabled: Boolean) = Unit
    fun setKeepAliveEnabled(enabled: Boolean) = Unit
    fun setNativeRingingEnabled(enabled: Boolean) = Unit
    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(params)
    fun addAuthInfo(info: AuthInfo) { authInfos += info }
    fun addAccount(account: Account) { accounts += account }

    fun start() {
        started = true
        running = this
        register()
    }

    fun stop() {
        calls.forEach { it.terminate() }
        started = false
        if (running === this) running = null
    }

    fun refreshRegisters() {
        if (started) register()
    }

    fun setNetworkReachable(reachable: Boolean) {
        this.reachable = reachable
        if (!reachable) defaultAccount?.let { report(it, RegistrationState.Failed, "Network is unreachable") }
    }

    /**
     * Registration is settled at once from the account, the auth infos and reachability, with no
     * SIP REGISTER sent. Linphone sends the REGISTER and reports Ok or Failed later, from the
     * registrar's reply.
     */
    private fun register() {
        // Only an added default account with registration enabled registers.
        val account = defaultAccount?.takeIf { it in accounts && it.params.registerEnabled } ?: return
        report(account, RegistrationState.Progress, "Registration in progress")
        val identity = account.params.identityAddress
        val failure = when {
            !reachable -> "Network is unreachable"
            identity?.username.isNullOrBlank() || identity?.domain.isNullOrBlank() -> "Invalid identity"
            authInfos.none { it.username == identity?.username && !it.password.isNullOrEmpty() } -> "Unauthorized"
            else -> null
        }
        if (failure == null) report(account, RegistrationState.Ok, "Registration successful")
        else report(account, RegistrationState.Failed, failure)
    }

    private fun report(account: Account, state: RegistrationState, message: String) {
        listeners.forEach { it.onAccountRegistrationStateChanged(this, account, state, message) }
    }

    internal fun offer(call: Call) {
        calls += call
        call.moveTo(Call.State.IncomingReceived, "Incoming call")
    }

    internal fun callStateChanged(call: Call, state: Call.State, message: String) {
        if (state == Call.State.Released) calls -= call
        listeners.forEach { it.onCallStateChanged(this, call, state, message) }
    }

    internal fun audioDeviceChanged(device: AudioDevice) {
        outputAudioDevice = device
        listeners.forEach { it.onAudioDeviceChanged(this, device) }
    }

    internal companion object {
        @Volatile
        var running: Core? = null
    }
}

class Call internal constructor(private val core: Core, val remoteAddress: Address) {
    enum class State { Idle, IncomingReceived, IncomingEarlyMedia, Connected, StreamsRunning, End, Released, Error }

    /**
     * A random UUID in this stub, while in linphone the call log's callId is the SIP Call-ID of
     * the call.
     */
    val callLog: CallLog? = CallLog(UUID.randomUUID().toString())
    var state: State = State.Idle
        private set
    internal val isLive: Boolean
        get() = state != State.Idle && state != State.End && state != State.Released && state != State.Error

    /** A call starts on the earpiece; a new device is reported through onAudioDeviceChanged. */
    var outputAudioDevice: AudioDevice? = core.audioDevices[0]
        set(value) {
            field = value
            value?.let(core::audioDeviceChanged)
        }

    fun accept(): Int {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return -1
        moveTo(State.Connected, "Connected")
        moveTo(State.StreamsRunning, "Streams running")
        return 0
    }

    fun terminate(): Int {
        if (!isLive) return -1
        end("Call terminated")
        return 0
    }

    fun decline(reason: Reason): Int {
        if (state != State.IncomingReceived && state != State.IncomingEarlyMedia) return -1
        end("Call declined: $reason")
        return 0
    }

    private fun end(message: String) {
        moveTo(State.End, message)
        moveTo(State.Released, "Call released")
    }

    internal fun moveTo(next: State, message: String) {
        state = next
        core.callStateChanged(this, next, message)
    }
}

/** Stand-in only: plays the office PBX, offering a call from a SIP address to the started core. */
object Pbx {
    fun offerCall(from: String): Call {
        val core = checkNotNull(Core.running) { "No started core to ring" }
        val address = requireNotNull(Factory.instance().createAddress(from)) { "Not a SIP address: $from" }
        return Call(core, address).also(core::offer)
    }
}
