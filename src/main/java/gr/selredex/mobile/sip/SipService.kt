/*
 * Keeps a SIP registration alive from a foreground service, with its status shown in the service
 * notification. onCreate shows the notification, subscribes to SipEngine and the default-network
 * callback, and starts a self-rescheduling watchdog on the main-thread handler. Each
 * onStartCommand reloads the settings, then either stops the engine and releases the locks, or
 * takes the locks, starts the engine and optionally answers a call. Engine callbacks post to the
 * handler, where they rewrite status and callAudio and call promote(), so these fields only change
 * on the main thread. onDestroy undoes the setup in reverse.
 */
package gr.selredex.mobile.sip

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.ServiceCompat

import gr.selredex.mobile.util.SecureSettings

import org.linphone.core.RegistrationState

/**
 * Foreground service that keeps the SIP registration alive, holding a partial
 * WakeLock and a Wi-Fi lock while SIP is configured.
 */
class SipService : Service(), SipEngineObserver {
    /**
     * Main-looper handler that runs the watchdog and every status update, so they never race each
     * other.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var cpuLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Notification text, which promote() reads on every call.
     */
    private var status: String = "Εκκίνηση σύνδεσης SIP…"
    /**
     * True only while a call is being answered or has live audio; this adds the microphone
     * foreground type.
     */
    private var callAudio: Boolean = false
    private var connectivityManager: ConnectivityManager? = null

    /** Reports network reachability changes to the SipEngine. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            SipEngine.setNetworkReachable(true)
        }

        override fun onLost(network: Network) {
            // Losing one network does not mean losing all, so reachability follows whatever
            // network is still active.
            SipEngine.setNetworkReachable(connectivityManager?.activeNetwork != null)
        }
    }

    /**
     * Watchdog cadence: re-assert the retention locks and refresh the
     * registration when needed.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (SecureSettings(this@SipService).load().isSipConfigured) {
                retainConnection()
                SipEngine.refreshRegistrationIfNeeded()
            }
            // The watchdog reschedules itself even while SIP is unconfigured, so it keeps ticking
            // until onDestroy clears the handler.
            handler.postDelayed(this, WATCHDOG_INTERVAL_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        CallNotificationManager.createChannels(this)
        // Going foreground right away satisfies the startForegroundService contract before any
        // settings are read.
        promote()
        SipEngine.addObserver(this)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (t: Throwable) {
            // Without the callback, network changes are simply not reported.
        }
        handler.post(watchdog)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val settings = SecureSettings(this).load()
        if (!settings.isSipConfigured) {
            // Nothing stays registered or held without SIP settings.
            SipEngine.stop()
            // Release only held locks, because releasing an unheld lock throws.
            cpuLock?.takeIf { it.isHeld }?.release()
            wifiLock?.takeIf { it.isHeld }?.release()
            status = "Απαιτείται ρύθμιση SIP"
            promote()
            // Without settings, the system should not recreate the service after killing it.
            return START_NOT_STICKY
        }
        retainConnection()
        try {
            SipEngine.start(this, settings)
            if (intent?.action == ACTION_ANSWER) {
                val callId = intent.getStringExtra("callId")
                // Answer only when the requested call id matches the pending incoming call, so a
                // stale answer intent does nothing.
                if (callId == SipEngine.currentIncomingCall?.callId) {
                    // The microphone type is claimed before accepting so audio starts under it,
                    // and it is dropped again if the accept fails.
                    callAudio = true
                    promote()
                    if (!SipEngine.acceptCurrentCall()) {
                        callAudio = false
                        promote()
                    }
                }
            }
        } catch (throwable: Throwable) {
            // Any start or answer failure drops the microphone claim and shows the error text
            // instead.
            callAudio = false
            status = "Η σύνδεση χρειάζεται έλεγχο: ${throwable.message}"
            promote()
            Log.e("OramaSipService", "SIP start/answer failed", throwable)
        }
        // Once configured, the service asks to be restarted if killed.
        return START_STICKY
    }

    private fun retainConnection() {
        if (cpuLock == null) {
            cpuLock = getSystemService(PowerManager::class.java).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "${packageName}:sip-registration",
            ).apply {
                // Non-counted, so repeated acquires from every watchdog tick don't stack and a
                // single release frees the lock.
                setReferenceCounted(false)
            }
        }
        // A finite lease, renewed by the watchdog, so the CPU is never held
        // awake indefinitely.
        cpuLock?.acquire(CPU_LEASE_MS)
        if (wifiLock == null) {
            val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wifi.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "${packageName}:sip-wifi",
            ).apply {
                setReferenceCounted(false)
            }
        }
        // The Wi-Fi lock has no timeout, so it is taken only once and held until released.
        if (wifiLock?.isHeld == false) {
            try {
                wifiLock?.acquire()
            } catch (throwable: Throwable) {
                // A missing Wi-Fi permission/capability must not prevent SIP.
            }
        }
    }

    private fun promote() {
        // On API 34 and later the base type is special use; on older versions it is 0, meaning no
        // declared type.
        var fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // Claim microphone access only while a call has live audio.
        if (callAudio && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For example, on API 34 during a call the type becomes SPECIAL_USE or MICROPHONE; on
            // API 29 it stays 0.
            fgsType = fgsType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        ServiceCompat.startForeground(
            this,
            SERVICE_NOTIFICATION_ID,
            CallNotificationManager.serviceNotification(this, status),
            fgsType,
        )
    }

    override fun onRegistrationChanged(state: RegistrationState, message: String) {
        // Engine callbacks may arrive off the main thread, so the change is handed to the handler.
        handler.post {
            status = when (state) {
                RegistrationState.Ok -> "Συνδεδεμένο στο Asterisk — αναμονή κλήσης"
                RegistrationState.Progress -> "Γίνεται σύνδεση στο Asterisk…"
                RegistrationState.Failed -> "Επανασύνδεση στο Asterisk…"
                else -> message
            }
            promote()
        }
    }

    override fun onCallStateChanged(state: SipCallState, message: String) {
        // Only ended and error states reset the call; the other states leave the notification
        // unchanged.
        if (state == SipCallState.ENDED || state == SipCallState.ERROR) {
            handler.post {
                callAudio = false
                status = if (SipEngine.registrationState == RegistrationState.Ok) {
                    "Συνδεδεμένο — αναμονή για κλήση"
                } else {
                    "Επανασύνδεση στο Asterisk…"
                }
                promote()
            }
        }
    }

    override fun onDestroy() {
        // Removes the watchdog and any pending status posts, so none run after teardown.
        handler.removeCallbacksAndMessages(null)
        SipEngine.removeObserver(this)
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (t: Throwable) {
            // The callback may never have been registered.
        }
        SipEngine.stop()
        cpuLock?.takeIf { it.isHeld }?.release()
        wifiLock?.takeIf { it.isHeld }?.release()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep the connection retained after the task is removed when SIP is
        // configured.
        if (SecureSettings(this).load().isSipConfigured) {
            // Renews the locks so the CPU lease doesn't lapse while the task disappears.
            retainConnection()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ACTION_ANSWER = "gr.selredex.mobile.ANSWER_IN_SERVICE"

        /**
         * The service must then call startForeground quickly, which onCreate does through
         * promote().
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, SipService::class.java))
        }

        fun answer(context: Context, callId: String) {
            context.startForegroundService(
                Intent(context, SipService::class.java)
                    .setAction(ACTION_ANSWER)
                    .putExtra("callId", callId),
            )
        }

        /** Finite CPU lease: the watchdog renews it, a dead watchdog lets go. */
        private const val CPU_LEASE_MS = 10 * 60 * 1000L

        private const val WATCHDOG_INTERVAL_MS = 60_000L

        /**
         * The same id is reused on every promote(), so each call replaces the one notification.
         */
        private const val SERVICE_NOTIFICATION_ID = 1101
    }
}
