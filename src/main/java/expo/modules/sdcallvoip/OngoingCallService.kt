/*
 * Keeps an ongoing call in the foreground; its notification opens the app with branorio_from_call.
 */
package expo.modules.sdcallvoip

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

class OngoingCallService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no intent or no caller extra, the text reads "In call with " followed by nothing.
        val caller = intent?.getStringExtra("caller").orEmpty()
        // This is null when the package has no launcher activity, and the notification then has no
        // tap action.
        val launch = packageManager.getLaunchIntentForPackage(packageName)?.putExtra("branorio_from_call", true)
        // FLAG_UPDATE_CURRENT makes a repeat start reuse request code 0 with fresh extras.
        val pending = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val notification = notificationBuilder(this, CHANNEL_ID, "Ongoing calls")
            .setSmallIcon(android.R.drawable.sym_action_call)
            .setContentTitle("Ongoing call")
            .setContentText("In call with $caller")
            .setOngoing(true)
            .setContentIntent(launch?.let { PendingIntent.getActivity(this, 0, it, pending) })
            .build()
        // After startForegroundService on API 26 and later, the service must reach startForeground
        // promptly or the system stops the app.
        startForeground(NOTIFICATION_ID, notification)
        // If the process is killed, the service is not restarted.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Removes the ongoing notification, so stopping the service also ends what the user sees.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "branorio_ongoing_call"
        private const val NOTIFICATION_ID = 2

        fun start(context: Context, callId: String, caller: String) {
            val intent = Intent(context, OngoingCallService::class.java)
                .putExtra("callId", callId)
                .putExtra("caller", caller)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /**
         * Triggers onDestroy if the service is running.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, OngoingCallService::class.java))
        }
    }
}
