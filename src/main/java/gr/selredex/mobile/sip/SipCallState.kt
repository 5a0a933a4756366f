package gr.selredex.mobile.sip

enum class SipCallState { IDLE, RINGING, CONNECTED, ENDED, ERROR }
