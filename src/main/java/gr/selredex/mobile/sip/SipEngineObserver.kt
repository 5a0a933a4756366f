package gr.selredex.mobile.sip

import org.linphone.core.RegistrationState

/**
 * Receives SipEngine callbacks. Every member has a no-op default, so an
 * observer only overrides what it needs.
 */
interface SipEngineObserver {
    /**
     * Fires for every call state, including ENDED and ERROR; the message accompanies the state.
     */
    fun onCallStateChanged(state: SipCallState, message: String) = Unit
    fun onAudioRouteChanged(speakerOn: Boolean) = Unit
    /**
     * SipService shows message only for states without fixed text.
     */
    fun onRegistrationChanged(state: RegistrationState, message: String) = Unit
    /** An incoming call arrived. */
    fun onIncomingCall(call: IncomingSipCall) = Unit
}
