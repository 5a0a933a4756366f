package gr.selredex.mobile.sip

import android.app.Service
import android.content.Intent
import android.net.wifi.WifiManager
import gr.selredex.mobile.app
import gr.selredex.mobile.notifications
import gr.selredex.mobile.startSipService
import gr.selredex.mobile.util.AppSettings
import gr.selredex.mobile.util.SecureSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Pbx
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class SipServiceTest {
    @After
    fun stopEngine() = SipEngine.stop()

    private fun configure() = SecureSettings(app).save(AppSettings(sipExtension = "101", sipPassword = "sip-secret", pbxHost = "pbx.office"))

    private fun foregroundText(service: SipService) =
        shadowOf(service).lastForegroundNotification.extras.getString("android.text")

    @Test
    fun registersRingsAnswersAndEnds() {
        configure()
        val service = startSipService()
        assertEquals(RegistrationState.Ok, SipEngine.registrationState)
        assertEquals("Συνδεδεμένο στο Asterisk — αναμονή κλήσης", foregroundText(service))

        val call = Pbx.offerCall("sip:6912345678@pbx.office")
        val incoming = SipEngine.currentIncomingCall!!
        assertEquals("6912345678", incoming.phone.mobile)
        val notification = notifications().getNotification(CallNotificationManager.CALL_NOTIFICATION_ID)
        assertEquals(incoming.callId, shadowOf(notification.fullScreenIntent).savedIntent.getStringExtra("callId"))

        SipService.answer(app, incoming.callId)
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(SipCallState.CONNECTED, SipEngine.callState)

        val second = Pbx.offerCall("sip:2101234567@pbx.office")
        assertEquals(Call.State.Released, second.state)
        assertEquals(incoming, SipEngine.currentIncomingCall)

        assertEquals(0, call.terminate())
        assertEquals(SipCallState.ENDED, SipEngine.callState)
        assertNull(SipEngine.currentIncomingCall)
    }

    @Test
    fun unconfiguredOrStaleStartsDoNothing() {
        val controller = Robolectric.buildService(SipService::class.java).create()
        assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(null, 0, 1))
        assertEquals("Απαιτείται ρύθμιση SIP", foregroundText(controller.get()))

        configure()
        val service = startSipService()
        Pbx.offerCall("sip:6912345678@pbx.office")
        SipService.answer(app, "an-earlier-call")
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertEquals(SipCallState.RINGING, SipEngine.callState)
        assertNull(SipEngine.currentIncomingCall?.takeIf { it.callId == "an-earlier-call" })

        // Settings cleared while registered: the engine stops and the locks go.
        SecureSettings(app).save(AppSettings())
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 3))
        assertTrue(runCatching { Pbx.offerCall("sip:6912345678@pbx.office") }.isFailure)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
    }

    @Test
    fun stoppingOrUnconfiguringTheEngineEndsItsCallAndRegistration() {
        configure()
        val controller = Robolectric.buildService(SipService::class.java).create().startCommand(0, 1)
        val ended = mutableListOf<SipCallState>()
        SipEngine.addObserver(object : SipEngineObserver {
            override fun onCallStateChanged(state: SipCallState, message: String) { ended += state }
        })
        Pbx.offerCall("sip:6912345678@pbx.office")
        controller.destroy()
        assertEquals(SipCallState.ENDED, ended.last())
        assertNull(notifications().getNotification(CallNotificationManager.CALL_NOTIFICATION_ID))
        assertEquals(RegistrationState.None, SipEngine.registrationState)

        startSipService()
        SipEngine.start(app, AppSettings())
        assertEquals(RegistrationState.Failed, SipEngine.registrationState)
        assertTrue(runCatching { Pbx.offerCall("sip:6912345678@pbx.office") }.isFailure)
    }
}
