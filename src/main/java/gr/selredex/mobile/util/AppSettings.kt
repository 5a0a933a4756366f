package gr.selredex.mobile.util

/**
 * The values the user sets on the launcher screen, plus the ERP token the app stores after login.
 */
data class AppSettings(
    val erpBaseUrl: String = "",
    val erpUsername: String = "",
    val erpPassword: String = "",
    val erpAccessToken: String = "",
    val sipExtension: String = "",
    val sipPassword: String = "",
    val pbxHost: String = "",
    val pbxPort: Int = 5060,
    val sipTransport: String = "UDP",
) {
    /** Registration needs the extension, its password and the PBX host. */
    val isSipConfigured: Boolean
        get() = sipExtension.isNotBlank() && sipPassword.isNotBlank() && pbxHost.isNotBlank()
}
