package gr.selredex.mobile.util

import android.content.Context

/**
 * Settings, ERP token and per-call drafts, kept in the app's private preferences.
 */
class SecureSettings(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("orama_settings", Context.MODE_PRIVATE)

    fun load(): AppSettings = AppSettings(
        erpBaseUrl = prefs.getString("erpBaseUrl", "").orEmpty(),
        erpUsername = prefs.getString("erpUsername", "").orEmpty(),
        erpPassword = prefs.getString("erpPassword", "").orEmpty(),
        erpAccessToken = prefs.getString("erpAccessToken", "").orEmpty(),
        sipExtension = prefs.getString("sipExtension", "").orEmpty(),
        sipPassword = prefs.getString("sipPassword", "").orEmpty(),
        pbxHost = prefs.getString("pbxHost", "").orEmpty(),
        pbxPort = prefs.getInt("pbxPort", 5060),
        sipTransport = prefs.getString("sipTransport", "UDP").orEmpty().ifBlank { "UDP" },
    )

    fun save(settings: AppSettings) {
        prefs.edit()
            .putString("erpBaseUrl", settings.erpBaseUrl)
            .putString("erpUsername", settings.erpUsername)
            .putString("erpPassword", settings.erpPassword)
            .putString("erpAccessToken", settings.erpAccessToken)
            .putString("sipExtension", settings.sipExtension)
            .putString("sipPassword", settings.sipPassword)
            .putString("pbxHost", settings.pbxHost)
            .putInt("pbxPort", settings.pbxPort)
            .putString("sipTransport", settings.sipTransport)
            .commit()
    }

    fun saveErpToken(token: String) {
        prefs.edit().putString("erpAccessToken", token).commit()
    }

    fun clearErpToken() {
        prefs.edit().remove("erpAccessToken").commit()
    }

    fun saveCallDraft(callId: String, json: String) {
        prefs.edit().putString("draft_$callId", json).commit()
    }

    fun loadCallDraft(callId: String): String? = prefs.getString("draft_$callId", null)

    fun clearCallDraft(callId: String) {
        prefs.edit().remove("draft_$callId").commit()
    }
}
