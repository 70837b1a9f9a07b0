// Stand-in for Expo's modules core, which cannot be built here: only what DriftFilesModule
// calls, plus call() for the host's side. Functions run at once on the caller's thread.
package expo.modules.kotlin.modules

import android.content.Context

/** What a module sees of the app: its Context, or null when the app has none. */
class AppContext(val reactContext: Context?)

abstract class Module {
    var appContext = AppContext(null)

    abstract fun definition(): ModuleDefinition
}

/** A module's name and its functions, each kept under the name that JavaScript calls. */
class ModuleDefinition(build: ModuleDefinition.() -> Unit) {
    var name = ""
        private set
    private val functions = HashMap<String, (Array<out Any?>) -> Any?>()

    init {
        build()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun <R> AsyncFunction(name: String, body: () -> R) {
        functions[name] = { body() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <A, B, C, R> AsyncFunction(name: String, body: (A, B, C) -> R) {
        functions[name] = { args -> body(args[0] as A, args[1] as B, args[2] as C) }
    }

    fun <R> Function(name: String, body: () -> R) = AsyncFunction(name, body)

    /** Calls a function by name, as the app's JavaScript does, and returns what it resolves. */
    fun call(function: String, vararg args: Any?): Any? =
        (functions[function] ?: error("$name has no function $function"))(args)
}
