/*
 * The library types that TypedHolder's roles use (event store, camera use cases and surfaces,
 * saved-state registry, serializer cache, task completion; the app's features do not call them),
 * and those it shares with the Java fragments. Each is declared with only the members these files
 * call.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Rect
import android.os.Bundle
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.common.api.Status
import java.lang.reflect.Type
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface ReadableSource { fun readAll(): Any? }

interface FutureListener {
    fun onSuccess(t: Any?)
    fun onFailure(e: Throwable?)
}

interface ConverterResolver { fun resolveConverter(type: Type): ResolvedType }

interface Unregisterable { fun unregister(v: ResultEvent) }

interface StoreFunction { fun apply(arg1: Any?): Any? }

class CaptureTag

enum class AfState { UNKNOWN, PASSIVE_FOCUSED, LOCKED_FOCUSED }

enum class AwbState { UNKNOWN, CONVERGED }

enum class AeState { UNKNOWN, CONVERGED }

interface CaptureResultInfo {
    fun getTag(): CaptureTag
    fun getCaptureMode(): Int
    fun getTimestamp(): Long
    fun getAfState(): AfState
    fun getAwbState(): AwbState
    fun getAeState(): AeState
}

interface QuirkList {
    fun get(type: Class<*>?): Any?
    fun contains(type: Class<*>?): Boolean
}

class EncodingTable

class ImageCaptureFailedForSpecificCombinationQuirk

class PreviewGreenTintQuirk

object Quirks {
    /**
     * Reports no quirk in this stub: get gives null and contains gives false for every type, while
     * CameraX's device quirk list holds the quirks that match the running device.
     */
    val all: QuirkList = object : QuirkList {
        override fun get(type: Class<*>?): Any? = null
        override fun contains(type: Class<*>?): Boolean = false
    }
}

interface CacheMap { fun get(key: Any?): Any? }

class LruCache(maxSize: Int, maxEntries: Int) {
    /**
     * The map never holds an entry here, so every lookup misses and gives null, unlike a working
     * LRU cache, which returns what was stored under the key.
     */
    val map: CacheMap = object : CacheMap {
        override fun get(key: Any?): Any? = null
    }
}

interface EventStoreHolder { val store: Any? }

class StoreConfig(val loadBatchSize: Int)

class ExecutorHolder(val config: StoreConfig) {
    /**
     * Applies the function to null with no transaction in this stub, while the transport event
     * store opens a database transaction, hands the function the database and commits only if it
     * returns normally.
     */
    fun inTransaction(function: StoreFunction): Any? = function.apply(null)

    companion object {
        val DEFAULTS: Any? = null

        @JvmStatic fun executor(): Executor = Executor { it.run() }

        fun getContextId(db: SQLiteDatabase, table: EncodingTable): Long? = null

        // Closes the cursor and gives null without calling the callback in this stub; the event
        // store applies the callback to the cursor, then closes it and returns the callback's
        // result.
        fun tryWithCursor(cursor: Cursor, callback: Any?): Any? = cursor.use { null }
    }
}

interface EventRecordBuilder {
    fun addMetadata(name: String, value: String): EventRecordBuilder
    fun build(): EventRecord
}

interface EventRecord { fun toBuilder(): EventRecordBuilder }

class PersistedEvent(val id: Long, val context: Any?, val event: EventRecord)

interface MetadataEntry {
    val name: String
    val value: String
}

class CallbackHolder(@JvmField val primary: Any?, val secondary: Any?) {
    constructor(primary: Any?, secondary: Any?, third: Any?, kind: Byte) : this(primary, secondary)

    fun sortedOutputSizes(config: UseCaseOptions): Any? = null
}

class CursorCallback(val map: Map<Long, Set<MetadataEntry>>, kind: Byte)

interface OutputSpec { val targets: Byte }

object Targets {
    fun describe(target: Byte): String = target.toString()
}

object Log {
    fun debug(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }

    fun warn(tag: String, message: String, e: Throwable?) {
        android.util.Log.w(tag, message, e)
    }
}

class RequestCancelledException(message: String?) : Exception(message)

object Preconditions {
    fun checkState(message: String?, condition: Boolean) {
        check(condition) { message ?: "" }
    }

    fun checkArgument(message: String, condition: Boolean) {
        require(condition) { message }
    }
}

class SurfaceResult(val code: Int, val surface: Surface)

interface ResultConsumer { fun accept(result: SurfaceResult) }

interface ResolvedType

interface TypeBindingSet

interface TypeResolver { fun resolve(context: Any?, type: Type, bindings: TypeBindingSet): ResolvedType }

interface ResultEvent

interface TaskSource { fun trySetError(e: Exception): Boolean }

interface PendingResult { fun forceFailure(status: Status) }

class StatusException(val status: Status) : Exception(status.toString())

interface CameraDetails {
    fun getCameraId(): String
    fun getSensorRect(): Rect?
}

interface FeatureSettings { fun retrieveOption(key: Any?, default: Any?): Any? }

interface FeatureConfig {
    companion object {
        val DEFAULT: FeatureConfig = object : FeatureConfig {}
    }
}

object FeatureKeys { val FEATURE: Any = Any() }

class ConfigDefaults

interface SessionSettings

interface UseCaseOptions {
    fun getInputFormat(): Int
    fun getSurfaceOption(): Any?
    fun getPreviewStabilization(): Int
    fun retrieveOption(key: Any?, default: Any?): Any?

    companion object {
        val SESSION_TYPE: Any = Any()
        val TARGET_FRAME_RATE: Any = Any()
        val STRICT_FRAME_RATE: Any = Any()
    }
}

interface StreamSpec {
    val resolution: Size?
    val dynamicRange: Any?
    val implementationOptions: Any?

    companion object {
        val FRAME_RATE_UNSPECIFIED: Range<Int> = Range(0, 0)
    }
}

abstract class CameraUseCase {
    abstract val attachedStreamSpec: StreamSpec?
    abstract val currentConfig: UseCaseOptions

    abstract fun mergeConfigs(camera: CameraDetails, extended: Any?, defaults: Any?): UseCaseOptions
}

abstract class PreviewUseCase : CameraUseCase()

abstract class SharedStream : CameraUseCase() {
    companion object {
        fun captureTypesOf(useCase: CameraUseCase): Any? = null
    }
}

interface SpecResolution {
    val newSpecs: Map<Any?, Any?>
    val attachedSpecs: Map<Any?, Any?>
    val frameRateLimit: Int
}

interface SupportedCombinations {
    fun sizeDefinitionFor(imageFormat: Int): Any?
    fun resolveSpecs(
        cameraMode: Int,
        attachedSurfaces: List<Any?>,
        configToSizes: Map<Any?, Any?>,
        isPreviewStabilizationOn: Boolean,
        hasFeatureUseCase: Boolean,
        isStrictFpsRequired: Boolean,
    ): SpecResolution
}

interface SurfaceCombinationLookup { val byCameraId: Map<String, Any?> }

object SurfaceConfig { val DEFAULT_OPTION: Any? = null }

/** The surface configuration tables are the table kinds. */
typealias ConfigSource = TableKind

object SurfaceConfigs {
    fun create(format: Int, size: Size, sizeDefinition: Any?, cameraMode: Int, source: ConfigSource, option: Any?): Any? = null
}

class PendingUseCase(
    val surfaceConfig: Any?,
    val inputFormat: Int,
    val resolution: Size,
    val dynamicRange: Any?,
    val captureTypes: Any?,
    val options: Any?,
    val sessionType: Int,
    val targetFrameRate: Range<*>,
    val strictFrameRate: Boolean,
)

interface ConfigPair {
    val first: Any?
    val second: Any?
}

interface ConfigLookup { fun get(useCase: CameraUseCase): Any? }

object ConfigMerger {
    fun mergeUseCaseConfigs(useCases: List<*>, feature: FeatureConfig, defaults: ConfigDefaults, expectedFps: Range<*>): ConfigLookup =
        object : ConfigLookup {
            override fun get(useCase: CameraUseCase): Any? = null
        }

    fun isFeatureUseCase(useCase: CameraUseCase): Boolean = false
}

object RectSizes {
    fun toSize(rect: Rect): Size = Size(rect.width(), rect.height())
}

class StreamSpecResult(val minimumFpsLowerBound: Int, val specs: Map<Any?, Any?>)

interface StateProvider { fun saveState(): Bundle }

interface SavedStateCore {
    val lock: Any
    val providers: MutableMap<String, StateProvider>
    val owner: LifecycleOwner
    val isAttached: Boolean
    val isAllowingSavingState: Boolean
    var isRestored: Boolean
    var restoredState: Bundle?

    fun performAttach()
}

object Bundles {
    fun getBundle(bundle: Bundle, key: String): Bundle? = bundle.getBundle(key)
}

object BundleFactory {
    fun bundleOf(vararg pairs: Pair<String, Any?>): Bundle = androidx.core.os.bundleOf(*pairs)
}

class RecreationRegistry(val registry: Any?) {
    val classNames: MutableSet<String> = LinkedHashSet()
}

class AutoRecreated

class TypeCacheKey(val type: Any, val typed: Boolean)

interface ValueSerializer

interface ProcessorOutput { fun close() }

interface SurfaceProcessor {
    val released: AtomicBoolean
    fun executeSafely(action: Runnable, onFailure: Runnable)
}

class PairedAction(val processor: SurfaceProcessor, val output: ProcessorOutput, kind: Byte) : Runnable {
    override fun run() {}
}

class SingleAction(val output: ProcessorOutput, kind: Byte) : Runnable {
    override fun run() {}
}

interface TextureViewHost { var pendingRelease: Any? }

interface TextureViewCallback { val owner: TextureViewHost }

interface CapturedImage {
    fun getImageInfo(): Any?
    fun close()
}

interface CaptureImageInfo { val result: CaptureResultInfo? }

class SessionConfigCollector {
    private val configs = ArrayList<SessionSettings?>()

    fun add(config: SessionSettings?) {
        configs.add(config)
    }
}

class UseCaseAttachInfo(
    val sessionConfig: SessionSettings?,
    val useCaseConfig: UseCaseOptions,
    val streamSpec: StreamSpec?,
    val captureTypes: List<*>,
) {
    var attached = false
    var active = false
}

class BufferCallback

interface WrappedSource

class PendingState

object StartupChecks {
    fun ensure() {}
}

class LoggingOptions(val name: String)

object ClientSettings { val DEFAULT: Any = Any() }

class LoggingClient(context: Context, api: Any, options: LoggingOptions, settings: Any) {
    companion object { val API: Any = Any() }
}

interface ToggleOwner
