/*
 * Registers the call notification channels once per process start, from the application's
 * onCreate.
 */
package gr.selredex.mobile

import android.app.Application
import gr.selredex.mobile.sip.CallNotificationManager

class OramaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CallNotificationManager.createChannels(this)
    }
}
