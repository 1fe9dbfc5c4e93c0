/*
 * Bridges a JavaScript call layer to Android, keeping call records in VoipStore and showing or
 * clearing notifications through CallNotifications. Once the module is created, events raised by
 * VoipStore are sent to JavaScript as onVoipEvent, until the module is destroyed. Foreground
 * changes update VoipStore, which decides whether a missed-call notification appears. Activities
 * started from a call carry a flag that lets them show over the lock screen.
 */
package expo.modules.sdcallvoip

import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BranorioVoipModule : Module() {
  /**
   * Looked up on each access, so it throws if the React context is gone.
   */
  private val context: Context
    get() = requireNotNull(appContext.reactContext).applicationContext

  override fun definition() = ModuleDefinition {
    Name("BranorioVoip")
    Events("onVoipEvent")

    OnCreate {
      VoipStore.setListener { payload -> sendEvent("onVoipEvent", payload) }
    }

    OnDestroy {
      VoipStore.setListener(null)
    }

    OnActivityEntersForeground {
      // reportEnded reads this flag to suppress missed-call notifications while the app is
      // visible.
      VoipStore.setForeground(true)
      handleIntent(appContext.currentActivity?.intent)
    }

    OnActivityEntersBackground {
      VoipStore.setForeground(false)
    }

    OnNewIntent { intent -> handleIntent(intent) }

    AsyncFunction("configure") { apiBaseUrl: String ->
      VoipStore.setApiUrl(context, apiBaseUrl)
    }

    AsyncFunction("getToken") { promise: Promise ->
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        promise.resolve(if (task.isSuccessful) task.result else null)
      }
    }

    AsyncFunction("getPendingCalls") {
      // Apply the current activity's call flag before listing the calls.
      handleIntent(appContext.currentActivity?.intent)
      VoipStore.calls.values.map { call ->
        mapOf(
          "callId" to call.callId,
          "fromId" to call.fromId,
          "fromName" to call.fromName,
          "answered" to call.answered,
        )
      }
    }

    AsyncFunction("reportIncomingCall") { callId: String, caller: String, callerId: String ->
      // No-op on Android.
    }

    AsyncFunction("answerCall") { callId: String ->
      VoipStore.calls[callId]?.answered = true
      CallNotifications.cancel(context, callId)
      VoipStore.emit("answer", mapOf("callId" to callId))
    }

    AsyncFunction("endCall") { callId: String -> forget(callId) }

    AsyncFunction("reportEnded") { callId: String, missed: Boolean ->
      CallNotifications.cancel(context, callId)
      // Only a call still stored can notify, so after endCall nothing is shown; missed=true,
      // unanswered and background all must hold.
      VoipStore.calls.remove(callId)?.let { call ->
        if (missed && !call.answered && !VoipStore.getForeground()) {
          CallNotifications.showMissed(context, call)
        }
      }
    }

    AsyncFunction("isAudioSessionActive") { true }

    AsyncFunction("startOngoingCall") { callId: String, caller: String ->
      OngoingCallService.start(context, callId, caller)
    }

    AsyncFunction("stopOngoingCall") {
      OngoingCallService.stop(context)
    }
  }

  private fun forget(callId: String) {
    VoipStore.calls.remove(callId)
    CallNotifications.cancel(context, callId)
  }

  private fun handleIntent(intent: Intent?) {
    // Comparing with true covers both a null intent and an absent extra.
    if (intent?.getBooleanExtra("branorio_from_call", false) != true) return
    // Consume the flag so it is handled only once.
    intent.removeExtra("branorio_from_call")
    val activity = appContext.currentActivity ?: return
    // These two window methods exist only from API 27; older devices skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.runOnUiThread {
        activity.setShowWhenLocked(true)
        activity.setTurnScreenOn(true)
      }
    }
  }
}
