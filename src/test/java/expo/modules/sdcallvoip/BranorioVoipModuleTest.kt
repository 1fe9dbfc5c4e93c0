package expo.modules.sdcallvoip

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BranorioVoipModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Map<String, Any?>>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Only onVoipEvent bodies are kept; events with other names are ignored.
     */
    private val host = ModuleHost(BranorioVoipModule(), context, activity) { name, body ->
        if (name == "onVoipEvent") events += body
    }

    init {
        VoipStore.calls.clear()
        host.create()
        // Starting in the background matters, because reportEnded posts a missed-call notification
        // only there.
        host.enterBackground()
    }

    @After
    fun destroyModule() = host.destroy()

    private fun call(name: String, vararg args: Any?): Any? {
        // The sentinel marks a function that never resolved; the stubs resolve synchronously, and
        // a Unit result arrives as null.
        var result: Any? = "unresolved"
        host.call(name, args.toList()) { result = it }
        return result
    }

    /** Stores a call as the app's push handler would, with a missed-call notification showing. */
    private fun store(callId: String, fromName: String = "Ana", showing: Boolean = false) {
        VoipStore.calls[callId] = VoipCall(callId, "user-$callId", fromName, null)
        if (showing) CallNotifications.showMissed(context, VoipStore.calls.getValue(callId))
    }

    private fun notificationTexts() = shadowOf(context.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getCharSequence("android.text").toString() }

    private fun assertShownOverLockScreen(shown: Activity) {
        assertTrue(shadowOf(shown).showWhenLocked)
        assertTrue(shadowOf(shown).turnScreenOn)
        // Checks that the flag has been removed once it was acted on.
        assertFalse(shown.intent.hasExtra("branorio_from_call"))
    }

    @Test
    fun storeEventsReachTheHostUntilTheModuleIsDestroyed() {
        VoipStore.emit("ring", mapOf("callId" to "c1"))
        host.destroy()
        // This one is sent after destroy, so it must not reach events; the one that did arrive
        // gains a "type" key from the event name.
        VoipStore.emit("ring", mapOf("callId" to "c2"))

        assertEquals(listOf(mapOf("callId" to "c1", "type" to "ring")), events)
    }

    @Test
    fun callFlagShowsTheActivityOverTheLockScreen() {
        activity.intent = Intent().putExtra("branorio_from_call", true)
        host.newIntent(activity.intent)
        assertShownOverLockScreen(activity)

        // The flags are cleared and the extra is restored, so the second check shows that a plain
        // function call, here getPendingCalls, also applies the flag.
        activity.setShowWhenLocked(false)
        activity.setTurnScreenOn(false)
        activity.intent.putExtra("branorio_from_call", true)
        call("getPendingCalls")
        assertShownOverLockScreen(activity)
    }

    @Test
    fun configureKeepsTheApiUrl() {
        call("configure", "http://localhost:8080/api")

        val prefs = context.getSharedPreferences("branorio_voip", Context.MODE_PRIVATE)
        assertEquals("http://localhost:8080/api", prefs.getString("apiUrl", null))
    }

    @Test
    fun getTokenResolvesThePushToken() {
        assertTrue((call("getToken") as String).isNotEmpty())
    }

    @Test
    fun getPendingCallsListsStoredCalls() {
        store("c1", "Ana")
        store("c2", "Bo")
        VoipStore.calls.getValue("c2").answered = true

        // Each map's values come in the order callId, fromId, fromName, answered, and the set
        // ignores the order of the calls.
        assertEquals(
            setOf("c1 user-c1 Ana false", "c2 user-c2 Bo true"),
            (call("getPendingCalls") as List<*>).map { (it as Map<*, *>).values.joinToString(" ") }.toSet(),
        )
    }

    @Test
    fun reportIncomingCallChangesNothing() {
        store("c1")

        assertNull(call("reportIncomingCall", "c1", "Ana", "user-c1"))
        // The function resolves null, and the stored call stays equal to what store put there.
        assertEquals(listOf(VoipCall("c1", "user-c1", "Ana", null)), VoipStore.calls.values.toList())
        assertTrue(events.isEmpty() && notificationTexts().isEmpty())
    }

    @Test
    fun answerCallMarksTheCallAnsweredCancelsItsNotificationAndEmitsAnswer() {
        store("c1", showing = true)
        call("answerCall", "c1")

        assertTrue(VoipStore.calls.getValue("c1").answered && notificationTexts().isEmpty())
        assertEquals(listOf(mapOf("callId" to "c1", "type" to "answer")), events)
    }

    @Test
    fun endCallForgetsTheCallAndCancelsItsNotification() {
        store("c1", showing = true)
        call("endCall", "c1")

        assertTrue(VoipStore.calls.isEmpty() && notificationTexts().isEmpty())
    }

    @Test
    fun audioSessionIsActive() {
        assertEquals(true, call("isAudioSessionActive"))
    }

    @Test
    fun reportEndedCancelsAndNotifiesOnlyAMissedUnansweredCallInBackground() {
        // Each call's name equals its id, so the notification text shows which call produced it.
        for (callId in listOf("missed", "answered", "ended", "foreground")) store(callId, callId)
        store("not-missed", showing = true)
        call("reportEnded", "missed", true)
        call("reportEnded", "not-missed", false)
        call("answerCall", "answered")
        call("reportEnded", "answered", true)
        call("endCall", "ended")
        call("reportEnded", "ended", true)
        host.enterForeground()
        // Only "missed" is unanswered, still stored, ended as missed and in the background, so it
        // alone posts a notification. The existing notification for "not-missed" is cancelled, and
        // every ended call is removed from the store.
        call("reportEnded", "foreground", true)

        assertEquals(listOf("Missed call from missed"), notificationTexts())
        assertTrue(VoipStore.calls.isEmpty())
    }

    @Test
    fun ongoingCallNotificationOpensTheAppOverTheLockScreenUntilStopped() {
        val launcher = ComponentName(context, Activity::class.java)
        val main = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        // Registering a launcher activity gives getLaunchIntentForPackage a result; without it,
        // the notification would have no content intent to open.
        shadowOf(context.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(context.packageManager).addIntentFilterForActivity(launcher, main)
        call("startOngoingCall", "c1", "Ana")
        val started = shadowOf(context).nextStartedService
        // Robolectric only records the started service, so the service is built from that intent
        // and onStartCommand is run by hand.
        val service = Robolectric.buildService(OngoingCallService::class.java, started).create().startCommand(0, 1)

        assertEquals(listOf("In call with Ana"), notificationTexts())
        val opened = shadowOf(shadowOf(service.get()).lastForegroundNotification.contentIntent).savedIntent
        val shown = Robolectric.buildActivity(Activity::class.java, opened).setup().get()
        // The opened activity becomes current before foregrounding, so the module checks its
        // intent.
        host.module.appContext.currentActivity = shown
        host.enterForeground()
        assertShownOverLockScreen(shown)

        call("stopOngoingCall")
        val stopped = shadowOf(context).nextStoppedService
        assertEquals(OngoingCallService::class.java.name, stopped.component?.className)
        // stopService is only recorded; destroy runs onDestroy, which removes the notification.
        service.destroy()
        assertTrue(notificationTexts().isEmpty())
    }

    @Test
    fun sendRejectPostsTheTokenOnlyWithTokenAndUrlAndSwallowsErrors() {
        val requests = mutableListOf<String>()
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            requests += "${exchange.requestMethod} ${exchange.requestURI.path} $body"
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        VoipStore.sendReject(context, VoipCall("c1", "u1", "Ana", "tok-1"))
        VoipStore.setApiUrl(context, "http://localhost:${server.address.port}/api")
        VoipStore.sendReject(context, VoipCall("c2", "u1", "Ana", null))
        VoipStore.sendReject(context, VoipCall("c3", "u1", "Ana", "tok-3"))
        server.stop(0)
        // c1 is skipped because no URL is set and c2 because it has no token. c3 posts, and c4
        // fails against the stopped server without throwing, so exactly one request is recorded.
        VoipStore.sendReject(context, VoipCall("c4", "u1", "Ana", "tok-4"))

        assertEquals(listOf("POST /api/calls/c3/reject {\"token\":\"tok-3\"}"), requests)
    }
}
