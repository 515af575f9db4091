/*
 * Library types that the library parts of SensorAlertHub, ObserverInfoResolver and
 * IteratorCollector use (emoji metadata, fragments, view models, subscribers, action modes,
 * lifecycle observers). The app's features do not call them; each declares only what those files
 * call.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Lifecycle
import java.lang.reflect.Method

interface Provider { fun get(): Any }
interface DependencyProvider : Provider
interface Dependency
interface SessionOwner
interface EventHub
interface FlagSource
interface StateRegistry
interface Subscriber
interface PrioritySubscriber : Subscriber
interface Extras
interface ScopedModel { fun clear() }
interface CompatActionMode
interface CompatMenu : Menu
interface CompatMenuItem : MenuItem

abstract class EmojiMetadataList {
    abstract val buffer: Any?
    abstract val position: Int
    abstract fun fieldOffset(field: Int): Int
}

class EmojiGlyph(val hub: SensorAlertHub, val index: Int) {
    fun metadataEntry(): EmojiMetadataList = throw UnsupportedOperationException()
}

class CodepointTrie(size: Int) {
    fun put(glyph: EmojiGlyph, start: Int, end: Int) {}
}

object Checks {
    @JvmStatic fun checkArgument(message: String, condition: Boolean) = require(condition) { message }
}

object Texts {
    @JvmStatic fun prefixed(value: Any?, prefix: String): String = prefix + value
}

class SyncLock(kind: Byte)
class Monitor(kind: Byte)

class ModelStore { val models = HashMap<String, Any?>() }

interface ViewModelFactory {
    fun createForKClass(modelClass: KotlinClassRef, extras: Extras): ScopedModel
    fun createWithExtras(modelClass: Class<*>, extras: Extras): ScopedModel
    fun create(modelClass: Class<*>): ScopedModel
}

interface SavedStateFactory : ViewModelFactory {
    val lifecycle: Lifecycle?
    val savedStateRegistry: Any?
}

class MutableExtras(defaults: Extras) : Extras { val map = HashMap<Any, Any?>() }

class KotlinClassRef(val jClass: Class<*>) {
    companion object { val functionClasses: Map<Class<*>, Int> = HashMap() }
}

object FunctionArity {
    /**
     * Always false in this stub; Kotlin's runtime check is true when the value is a function of
     * that arity.
     */
    @JvmStatic fun matches(arity: Int, value: Any?): Boolean = false
}

object JavaClassMapping {
    @JvmStatic fun javaObjectTypeOf(ref: KotlinClassRef): Class<*> = ref.jClass.kotlin.javaObjectType
    @JvmStatic fun javaClassOf(ref: KotlinClassRef): Class<*> = ref.jClass
}

/** Stands where the lifecycle library re-attaches a saved-state handle to a reused view model. */
object SavedStateAttach {
    /**
     * Empty here, so nothing is re-attached; the lifecycle library registers the view model's
     * saved-state handle with the registry.
     */
    @JvmStatic fun attach(viewModel: Any?, registry: Any?, lifecycle: Lifecycle) {}
}

class ViewModelKeys(kind: Byte) {
    @JvmField val value: Any? = ArrayList<Any>()
    companion object { val viewModelKey = Any() }
}

abstract class AppFragment {
    var added = false
    abstract val who: String
    abstract val retainInstance: Boolean
    abstract val childFragmentManager: FragmentHost
}

abstract class FragmentHost {
    abstract val fragmentStore: SensorAlertHub
    /**
     * Always false in this stub; the androidx FragmentManager answers from its debug flag or
     * Log.isLoggable.
     */
    companion object { @JvmStatic fun isLoggingEnabled(level: Int): Boolean = false }
}

class FragmentStateHolder(val fragment: AppFragment)

interface RetainedFragmentStore { fun removeRetained(fragment: AppFragment) }

abstract class SubscriberRegistry {
    var state = 0
    var currentEntry: Any? = null
    var activeSubscriber: Subscriber? = null
    abstract val executor: Handler
    abstract fun entryFor(id: Int): Any?
    abstract fun register(hub: SensorAlertHub, subscriber: Subscriber, priority: Int)
}

class StartRequest
class StartRequestTask(val request: StartRequest) : Runnable { override fun run() {} }

class MenuCache : HashMap<Any, Any>()

class MenuWrapper(val context: Context, menu: CompatMenu) : Menu by menu
class WrappedMenuItem(val context: Context, item: CompatMenuItem) : MenuItem by item

/**
 * Every call is dropped and every getter gives null here, while AppCompat's wrapper forwards each
 * one to the wrapped mode.
 */
class ActionModeWrapper(val context: Context, val wrapped: CompatActionMode) : ActionMode() {
    override fun setTitle(title: CharSequence?) {}
    override fun setTitle(resId: Int) {}
    override fun setSubtitle(subtitle: CharSequence?) {}
    override fun setSubtitle(resId: Int) {}
    override fun setCustomView(view: View?) {}
    override fun invalidate() {}
    override fun finish() {}
    override fun getMenu(): Menu? = null
    override fun getTitle(): CharSequence? = null
    override fun getSubtitle(): CharSequence? = null
    override fun getCustomView(): View? = null
    override fun getMenuInflater(): MenuInflater? = null
}

object ObserverClassCache {
    val hasEventMethods = HashMap<Class<*>, Boolean>()
    /**
     * Records true without looking at the methods; the lifecycle library records whether any carry
     * the lifecycle-event annotation.
     */
    fun cacheAnnotatedMethods(observerClass: Class<*>, methods: Array<Method>) {
        hasEventMethods[observerClass] = true
    }
}

interface ValueSequence { fun iterator(): Iterator<Any?> }
interface ValueCollector { suspend fun emit(value: Any?) }
