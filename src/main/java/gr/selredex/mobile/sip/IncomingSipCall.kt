package gr.selredex.mobile.sip

import gr.selredex.mobile.util.PhoneClassification

/** The call SipEngine tracks, with the caller's number as classified from the SIP user part. */
data class IncomingSipCall(
    val callId: String,
    val remoteUri: String,
    val displayName: String,
    val phone: PhoneClassification,
)
