package expo.modules.sdcallvoip

import android.app.Activity
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The host example (see README.md): hosts the registered module and calls it from -Dcalls. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val config = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android")
        val module = Class.forName(config.getJSONArray("modules").getString(0)).getConstructor().newInstance() as Module
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = ModuleHost(module, activity.application, activity) { name, body -> println("$name $body") }
        host.create()
        // Going to the foreground and then the background leaves the module in the background
        // before the script runs.
        host.enterForeground()
        host.enterBackground()
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() && it[0] != '#' }) {
            val words = line.split(" ")
            if (words[0] == "call") {
                VoipStore.calls[words[1]] = VoipCall(words[1], words[2], words[3], words.getOrNull(4))
            } else {
                val args = words.drop(1).map { if (it == "true" || it == "false") it.toBoolean() else it }
                host.call(words[0], args) { println("$line -> $it") }
            }
        }
        host.destroy()
    }
}
