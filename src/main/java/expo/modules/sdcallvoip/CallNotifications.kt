/*
 * Missed-call notifications, posted under the call's id as tag so cancel removes that one.
 */
package expo.modules.sdcallvoip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object CallNotifications {
    private const val CHANNEL_ID = "branorio_missed_calls"
    /**
     * Every missed call shares this id and is told apart by its tag, so a second showMissed for
     * the same call id replaces the earlier notification instead of adding one.
     */
    private const val NOTIFICATION_ID = 1

    fun cancel(context: Context, callId: String) = manager(context).cancel(callId, NOTIFICATION_ID)

    fun showMissed(context: Context, call: VoipCall) {
        val notification = notificationBuilder(context, CHANNEL_ID, "Missed calls")
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle("Missed call")
            .setContentText("Missed call from ${call.fromName}")
            .setAutoCancel(true)
            .build()
        // setAutoCancel above lets a tap dismiss the notification; otherwise it stays until cancel
        // is called with the same call id.
        manager(context).notify(call.callId, NOTIFICATION_ID, notification)
    }
}

/** A notification builder on the given channel, which is created first on API 26 and later. */
internal fun notificationBuilder(context: Context, channelId: String, channelName: String): Notification.Builder {
    // Channels do not exist before API 26, so channelId and channelName go unused there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        return Notification.Builder(context)
    }
    manager(context).createNotificationChannel(
        NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
    )
    return Notification.Builder(context, channelId)
}

/**
 * The !! turns a missing NotificationManager into a NullPointerException.
 */
private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)!!
