// Stand-in for the Expo modules API, which the React Native app's JavaScript host provides.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  internal lateinit var events: Set<String>

  /** Sends an event to JavaScript; only the names declared with Events reach it. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    if (name in events) appContext.onEvent(name, body)
  }

  abstract fun definition(): ModuleDefinitionBuilder

  inline fun <R, reified P0> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) {
    if (P0::class == Promise::class) functions[name] = { _, promise -> body(promise as P0) }
    else function(name) { body(it[0] as P0) }
  }

  inline fun <R, reified P0, reified P1> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = function(name) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, reified P0, reified P1, reified P2> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = function(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
}
