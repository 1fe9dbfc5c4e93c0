// Stand-in for the Expo modules API, which the React Native app's JavaScript host provides.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** What the host gives a module: the app's context and the activity now shown, if any. */
class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity?,
  internal val onEvent: (String, Map<String, Any?>) -> Unit,
)

/** How a function hands its result back to the JavaScript caller. */
fun interface Promise {
  fun resolve(value: Any?)
}
