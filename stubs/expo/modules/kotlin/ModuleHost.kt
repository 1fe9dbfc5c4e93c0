// Stand-in for the Expo modules API's host side: creates a module, runs its lifecycle handlers,
// calls its functions by name and receives the events it sends.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module

class ModuleHost(
  val module: Module,
  context: Context,
  activity: Activity?,
  onEvent: (String, Map<String, Any?>) -> Unit,
) {
  private val definition = module.run {
    appContext = AppContext(context, activity, onEvent)
    definition().also { events = it.events }
  }

  fun create() = run("create")
  fun destroy() = run("destroy")
  fun enterForeground() = run("foreground")
  fun enterBackground() = run("background")
  fun newIntent(intent: Intent) = run("newIntent", intent)

  /** Calls a function as JavaScript would and hands its result to [promise]. */
  fun call(name: String, args: List<Any?>, promise: Promise) = definition.functions.getValue(name)(args, promise)

  private fun run(handler: String, intent: Intent? = null) {
    definition.handlers[handler]?.invoke(intent)
  }
}
