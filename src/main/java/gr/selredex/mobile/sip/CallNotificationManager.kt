package gr.selredex.mobile.sip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import gr.selredex.mobile.ui.IncomingCallActivity

/**
 * The app's notifications: the SIP service's foreground notice, the ringing or ongoing call, and
 * one draft notice per call id whose form was left unsaved.
 */
object CallNotificationManager {
    const val CHANNEL_SERVICE = "sip_service"
    const val CHANNEL_CALLS = "incoming_calls"
    const val CHANNEL_DRAFTS = "call_drafts"
    const val CALL_NOTIFICATION_ID = 1201
    const val DRAFT_NOTIFICATION_ID = 1301

    fun createChannels(context: Context) {
        manager(context).createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_SERVICE, "Σύνδεση SIP", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_CALLS, "Εισερχόμενες κλήσεις", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_DRAFTS, "Μη αποθηκευμένες φόρμες", NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
    }

    fun serviceNotification(context: Context, status: String): Notification =
        Notification.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("Orama SIP")
            .setContentText(status)
            .setOngoing(true)
            .build()

    fun showIncoming(context: Context, call: IncomingSipCall) {
        val open = openCall(context, call.callId)
        val notification = callBuilder(context, call, "Εισερχόμενη κλήση")
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(Notification.Action.Builder(null, "Απάντηση", openCall(context, call.callId, answer = true)).build())
            .build()
        manager(context).notify(CALL_NOTIFICATION_ID, notification)
    }

    fun showOngoing(context: Context, call: IncomingSipCall) {
        val notification = callBuilder(context, call, "Κλήση σε εξέλιξη")
            .setContentIntent(openCall(context, call.callId))
            .setOngoing(true)
            .build()
        manager(context).notify(CALL_NOTIFICATION_ID, notification)
    }

    fun cancelCall(context: Context) {
        manager(context).cancel(CALL_NOTIFICATION_ID)
    }

    fun showDraft(context: Context, callId: String) {
        val notification = Notification.Builder(context, CHANNEL_DRAFTS)
            .setSmallIcon(android.R.drawable.ic_menu_edit)
            .setContentTitle("Μη αποθηκευμένη καταχώριση κλήσης")
            .setContentText("Πάτησε για να ολοκληρώσεις τη φόρμα")
            .setContentIntent(openCall(context, callId))
            .setAutoCancel(true)
            .build()
        manager(context).notify(callId, DRAFT_NOTIFICATION_ID, notification)
    }

    fun cancelDraft(context: Context, callId: String) {
        manager(context).cancel(callId, DRAFT_NOTIFICATION_ID)
    }

    private fun callBuilder(context: Context, call: IncomingSipCall, title: String): Notification.Builder =
        Notification.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentTitle(title)
            .setContentText(call.displayName.ifBlank { call.phone.normalized.ifBlank { "Απόκρυψη αριθμού" } })

    /**
     * Opens the call screen on a call (or its draft), answering it when asked. Each call id, and its
     * answer action, gets its own request code, so one PendingIntent never replaces another's extras.
     */
    private fun openCall(context: Context, callId: String, answer: Boolean = false): PendingIntent =
        PendingIntent.getActivity(
            context,
            callId.hashCode() * 2 + if (answer) 1 else 0,
            IncomingCallActivity.intent(context, callId).apply { if (answer) putExtra(IncomingCallActivity.EXTRA_ANSWER, true) },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)
}
