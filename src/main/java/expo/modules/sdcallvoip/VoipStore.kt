/*
 * Holds process-wide call state in a singleton: a concurrent map of calls, a volatile event
 * listener and a foreground flag, plus an API base URL kept in private shared preferences. emit
 * tags each event body with its type and passes it to whichever listener is current, dropping it
 * when none is set. sendReject depends on a URL saved earlier by setApiUrl.
 */
package expo.modules.sdcallvoip

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide call state: the known calls, the foreground flag and the
 * listener that incoming events are forwarded to.
 */
object VoipStore {
    val calls = ConcurrentHashMap<String, VoipCall>()

    @Volatile private var listener: ((Map<String, Any?>) -> Unit)? = null
    @Volatile private var foreground = false

    fun setListener(l: ((Map<String, Any?>) -> Unit)?) { listener = l }
    fun setForeground(v: Boolean) { foreground = v }
    fun getForeground() = foreground
    fun getListener() = listener

    fun emit(type: String, body: Map<String, Any?> = emptyMap()) {
        // The type pair is added last, so it replaces any "type" key already in body.
        listener?.invoke(body + ("type" to type))
    }

    private const val PREFS = "branorio_voip"
    private const val KEY_API_URL = "apiUrl"

    fun setApiUrl(context: Context, url: String) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_API_URL, url).apply()

    /**
     * Rejects a ringing call by posting its reject token to the API.
     * Needs the base URL stored via setApiUrl; does nothing without it or without a token.
     */
    fun sendReject(context: Context, call: VoipCall) {
        // A call without a reject token sends no request at all.
        val token = call.rejectToken ?: return
        val base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_API_URL, null) ?: return
        var conn: HttpURLConnection? = null
        try {
            conn = (URL("$base/calls/${call.callId}/reject").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            // The request body is a JSON object with a single "token" field.
            conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
            // Reading the response code makes the request complete; its value is not used.
            conn.responseCode
        } catch (_: Exception) {
            // best-effort
        } finally {
            conn?.disconnect()
        }
    }

    val MISSED_REASONS = setOf("no_answer", "hangup", "disconnected")
}
