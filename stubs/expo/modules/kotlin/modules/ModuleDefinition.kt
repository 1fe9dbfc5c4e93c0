// Stand-in for the Expo modules API, which the React Native app's JavaScript host provides.
package expo.modules.kotlin.modules

import android.content.Intent
import expo.modules.kotlin.Promise

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/**
 * A module's name, events, lifecycle handlers and functions. Functions with arguments are declared
 * in Module, so that a lambda without parameters resolves to the one here.
 */
class ModuleDefinitionBuilder {
  val events = mutableSetOf<String>()
  internal val handlers = mutableMapOf<String, (Intent?) -> Unit>()
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  fun Name(name: String) {}
  fun Events(vararg names: String) { events += names }

  fun OnCreate(body: () -> Unit) { handlers["create"] = { body() } }
  fun OnDestroy(body: () -> Unit) { handlers["destroy"] = { body() } }
  fun OnActivityEntersForeground(body: () -> Unit) { handlers["foreground"] = { body() } }
  fun OnActivityEntersBackground(body: () -> Unit) { handlers["background"] = { body() } }
  fun OnNewIntent(body: (Intent) -> Unit) { handlers["newIntent"] = { body(it!!) } }

  fun <R> AsyncFunction(name: String, body: () -> R) = function(name) { body() }

  /** Resolves with what the function returns; with null, as JavaScript sees it, for nothing. */
  @PublishedApi internal fun function(name: String, call: (List<Any?>) -> Any?) {
    functions[name] = { args, promise -> promise.resolve(call(args).takeUnless { it == Unit }) }
  }
}
