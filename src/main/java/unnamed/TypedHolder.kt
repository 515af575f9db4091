/*
 * TypedHolder is one class that plays many unrelated roles, chosen by the kind byte and by which
 * constructor built it. Each role keeps its state in the two untyped slots, primary and secondary,
 * and each method casts those slots to the types its role expects. Calling a method on a holder
 * built for a different role therefore fails at the cast. The roles are: loading persisted events
 * in a database transaction, future callbacks for camera surfaces, stream-spec resolution for
 * camera use cases, saved-state registry operations, a small queue of well-focused images, a
 * per-camera table of use-case attach state, and cached serializer lookups.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.util.Pair
import android.util.Range
import android.util.Size
import android.view.Surface

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.google.android.gms.common.api.Status

import java.lang.ref.ReferenceQueue
import java.lang.reflect.Type
import java.util.ArrayDeque
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Each interface method is implemented once, and where roles share a callback, it switches on kind
 * to decide how to read the slots.
 */
class TypedHolder : ReadableSource, FutureListener, ConverterResolver, Unregisterable, StoreFunction {
    // Selects which role this holder plays in the shared callbacks below
    @JvmField
    val kind: Byte

    /**
     * First slot, whose type is fixed by the constructor: for example a quirk for kind 6, a
     * ConcurrentHashMap for kind 12, a camera id String for kind 15, an ArrayDeque for kind 17 and
     * a ConfigDefaults for kind 7.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second slot: for example the plain lock object guarding the deque for kind 17, the
     * attach-info map for kind 15, an AtomicLong starting at -1 for kind 23, or an AtomicBoolean
     * for kind 16.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Builds default slot contents from the kind alone; every kind other than 6, 12 and 19 gets an
     * LruCache constructed with 64 and 4000 plus an empty AtomicReference.
     */
    constructor(kind: Byte) {
        this.kind = kind
        when (kind) {
            6.toByte() -> {
                // The nullable casts let either quirk slot hold null, so code reading these slots
                // must allow for that.
                primary = Quirks.all.get(ImageCaptureFailedForSpecificCombinationQuirk::class.java)
                    as ImageCaptureFailedForSpecificCombinationQuirk?
                secondary = Quirks.all.get(PreviewGreenTintQuirk::class.java) as PreviewGreenTintQuirk?
            }
            12.toByte() -> {
                primary = ConcurrentHashMap<Any, Any>()
                secondary = ReferenceQueue<Any>()
            }
            19.toByte() -> {
                // Both maps are weak-keyed and wrapped by Collections.synchronizedMap, whose
                // wrapper is its own monitor; notifyCompletion locks the same wrapper objects
                // while copying them.
                primary = Collections.synchronizedMap(WeakHashMap<Any, Any>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any, Any>())
            }
            else -> {
                primary = LruCache(64, 4000)
                secondary = AtomicReference<Any?>()
            }
        }
    }

    /**
     * Expects primary to be an EventStoreHolder and secondary an EncodingTable, and hands a kind-0
     * holder to inTransaction, which is what invokes apply below with the open database.
     */
    override fun readAll(): Any? {
        val table = primary as EventStoreHolder
        val op = secondary as EncodingTable
        val helper = table.store as ExecutorHolder
        // The three-argument constructor stores the store helper and table directly, so no default
        // LruCache is created for this kind 0 holder.
        return helper.inTransaction(TypedHolder(helper, op, 0.toByte())) as Iterable<Any?>
    }

    override fun onFailure(e: Throwable?) {
        when (kind) {
            8.toByte() -> {
                val targetId = (primary as OutputSpec).targets
                // A cancellation on target 2 is logged only at debug level with the VideoCapture
                // message, while every other failure is logged as a warning naming the target.
                if (targetId == 2.toByte() && e is CancellationException) {
                    Log.debug(
                        "SurfaceProcessorNode",
                        "Downstream VideoCapture failed to provide Surface."
                    )
                } else {
                    Log.warn(
                        "SurfaceProcessorNode",
                        "Downstream node failed to provide Surface. Target: " +
                            Targets.describe(targetId),
                        e
                    )
                }
            }
            9.toByte() -> {
                // For kind 9, a request cancellation cancels the secondary future without
                // interrupting it; any other failure completes the primary promise with null, as
                // onSuccess does. Either boolean result is passed to Preconditions.checkState.
                if (e is RequestCancelledException) {
                    Preconditions.checkState(null, (secondary as FutureCanceller).cancel(false))
                } else {
                    Preconditions.checkState(null, (primary as Promise).set(null))
                }
            }
            10.toByte() -> {
                // For kind 10, the only failure accepted by the check is
                // RequestCancelledException; the consumer then receives code 1, while onSuccess
                // sends code 0 for the same surface.
                Preconditions.checkState(
                    "Camera surface session should only fail with request cancellation. " +
                        "Instead failed due to:\n" + e,
                    e is RequestCancelledException
                )
                val consumer = primary as ResultConsumer
                val surface = secondary as Surface
                consumer.accept(SurfaceResult(1, surface))
            }
            else -> {
                // Every kind not handled above treats any failure of its future as an
                // IllegalStateException.
                throw IllegalStateException("SurfaceReleaseFuture did not complete nicely.", e)
            }
        }
    }

    /**
     * Delegates to the primary resolver, passing null as the first argument and the secondary
     * binding set as the bindings.
     */
    override fun resolveConverter(type: Type): ResolvedType {
        return (primary as TypeResolver).resolve(null, type, secondary as TypeBindingSet)
    }

    /**
     * Runs inside the transaction opened by readAll. It loads one batch of events for the table's
     * context, loads their metadata in a second query, and then attaches that metadata to each
     * event. The list keeps the order in which the first cursor produced the rows.
     */
    override fun apply(arg1: Any?): Any? {
        val table = primary as ExecutorHolder
        val listener = secondary as EncodingTable
        val db = arg1 as SQLiteDatabase
        val defaults = ExecutorHolder.DEFAULTS
        val eventBuilders = ArrayList<PersistedEvent>()
        // When no context id is found, no events are read and the list stays empty, so the
        // metadata query below becomes "event_id IN ()", which SQLite accepts and which matches no
        // rows.
        val event = ExecutorHolder.getContextId(db, listener)
        if (event != null) {
            // The row limit of the events query is config.loadBatchSize passed as a string, and
            // the kind 22 CallbackHolder appends one PersistedEvent per row to eventBuilders.
            ExecutorHolder.tryWithCursor(
                db.query(
                    "events",
                    arrayOf(
                        "_id", "transport_name", "timestamp_ms", "uptime_ms",
                        "payload_encoding", "payload", "code", "inline"
                    ),
                    "context_id = ?",
                    arrayOf(event.toString()),
                    null,
                    null,
                    null,
                    java.lang.String.valueOf(table.config.loadBatchSize)
                ),
                CallbackHolder(
                    table,
                    eventBuilders,
                    listener,
                    22.toByte()
                )
            )
        }
        // The kind 1 CursorCallback fills this map from event id to the set of metadata entries
        // read for that id.
        val map = HashMap<Long, Set<MetadataEntry>>()
        val builder = StringBuilder()
        builder.append("event_id IN (")
        // Builds a comma-separated id list with no trailing comma; ids 4, 7 and 9 give "event_id
        // IN (4,7,9)".
        var i = 0
        while (i < eventBuilders.size) {
            builder.append(eventBuilders.get(i).id.toString())
            if (i < eventBuilders.size - 1) {
                builder.append(',')
            }
            i++
        }
        builder.append(')')
        ExecutorHolder.tryWithCursor(
            db.query(
                "event_metadata",
                arrayOf("event_id", "name", "value"),
                builder.toString(),
                null,
                null,
                null,
                null
            ),
            CursorCallback(map, 1.toByte())
        )
        // A list iterator lets each event be replaced in place, keeping its position, and events
        // with no metadata rows are left unchanged.
        val it = eventBuilders.listIterator()
        while (it.hasNext()) {
            val persisted = it.next()
            val eventId = persisted.id
            if (map.containsKey(eventId)) {
                val eventBuilder = persisted.event.toBuilder()
                for (entry in map.get(eventId) as Set<MetadataEntry>) {
                    eventBuilder.addMetadata(entry.name, entry.value)
                }
                // The replacement keeps the same id and context and carries the rebuilt event with
                // every metadata name and value added.
                it.set(PersistedEvent(eventId, persisted.context, eventBuilder.build()))
            }
        }
        return eventBuilders
    }

    /**
     * Primary is a TaskSource and secondary another TypedHolder; removes the task source from that
     * holder's secondary map. The event argument is not read.
     */
    override fun unregister(v: ResultEvent) {
        ((secondary as TypedHolder).secondary as MutableMap<Any?, Any?>).remove(primary as TaskSource)
    }

    /**
     * Computes a stream spec for every use case: already attached ones keep their current spec,
     * unless the combination resolver returns a new one, and new ones get a resolved spec. Primary
     * must be ConfigDefaults and secondary a SurfaceCombinationLookup. Each unmet requirement
     * calls Failures.raise or raiseCheck and then returns null.
     */
    fun resolveSuggestedConfigs(
        cameraMode: Int,
        cameraInfo: CameraDetails,
        useCases: ArrayList<*>,
        attachedUseCases: ArrayList<*>,
        pg: FeatureSettings,
        expectedFps: Range<*>,
        isStrictFpsRequired: Boolean,
    ): StreamSpecResult? {
        val useCases2 = ArrayList<PendingUseCase>()
        val cameraId2: String = cameraInfo.getCameraId()
        val attachedStreamSpecs = LinkedHashMap<Any?, Any?>()
        val attachedSurfaceInfoMap = LinkedHashMap<Any?, Any?>()
        // First pass: describes each attached use case's current surface as a PendingUseCase, so
        // the resolver can take it into account alongside the new use cases.
        for (useCase in attachedUseCases) {
            useCase as CameraUseCase
            val currentStreamSpec = useCase.attachedStreamSpec ?: run {
                Failures.raise("Attached stream spec cannot be null for already attached use cases.")
                return null
            }
            // Secondary must already hold a SurfaceCombinationLookup; the kind 7 constructor
            // leaves it null, so it has to be assigned before this runs.
            val combinationLookup = secondary as SurfaceCombinationLookup? ?: run {
                Failures.raiseCheck("Required value was null.")
                return null
            }
            val imageFormat: Int = useCase.currentConfig.getInputFormat()
            val currentResolution: Size = useCase.attachedStreamSpec?.resolution ?: run {
                Failures.raise("Attached surface resolution cannot be null for already attached use cases.")
                return null
            }
            val surfaceOption = useCase.currentConfig.getSurfaceOption()
            val attachedUseCaseConfig = combinationLookup.byCameraId.get(cameraId2) as SupportedCombinations?

            Preconditions.checkArgument(
                "No such camera id in supported combination list: $cameraId2",
                attachedUseCaseConfig != null
            )
            // The size definition for the image format, together with the camera mode and the
            // surface option, determines the generated SurfaceConfig for the attached surface.
            val sizeDefinition = attachedUseCaseConfig!!.sizeDefinitionFor(imageFormat)
            val defaultOption = SurfaceConfig.DEFAULT_OPTION
            val generateSurfaceConfig = SurfaceConfigs.create(
                imageFormat,
                currentResolution,
                sizeDefinition,
                cameraMode,
                ConfigSource.CAPTURE_SESSION_TABLES,
                surfaceOption
            )
            val inputFormat = useCase.currentConfig.getInputFormat()
            val resolution: Size = useCase.attachedStreamSpec?.resolution!!
            val dynamicRange = currentStreamSpec.dynamicRange
            val captureTypes = SharedStream.captureTypesOf(useCase)
            val options = currentStreamSpec.implementationOptions
            val sessionType = useCase.currentConfig.retrieveOption(UseCaseOptions.SESSION_TYPE, 0) as Int
            val targetFrameRate = (useCase.currentConfig.retrieveOption(
                UseCaseOptions.TARGET_FRAME_RATE,
                StreamSpec.FRAME_RATE_UNSPECIFIED
            ) as Range<*>?) ?: run {
                Failures.raise("Required value was null.")
                return null
            }
            val strictFrameRate =
                (useCase.currentConfig.retrieveOption(UseCaseOptions.STRICT_FRAME_RATE, false) as Boolean?)!!
            // This object is used as a key in attachedSurfaceInfoMap, which is how specs the
            // resolver returns for attached surfaces are mapped back to their use cases.
            val value = PendingUseCase(
                generateSurfaceConfig,
                inputFormat,
                resolution,
                dynamicRange,
                captureTypes,
                options,
                sessionType,
                targetFrameRate,
                strictFrameRate
            )

            useCases2.add(value)
            attachedSurfaceInfoMap.put(value, useCase)
            attachedStreamSpecs.put(useCase, currentStreamSpec)
        }

        // first maps each attached use case to its current spec; second maps each PendingUseCase
        // to its use case.
        val resultForAttachedUseCases = Pair(attachedStreamSpecs, attachedSurfaceInfoMap)
        val attachedSurfaceInfo: Map<Any?, Any?> = resultForAttachedUseCases.second
        // Yields, for each new use case, a ConfigPair that is merged with the use case's own
        // config below; the feature config falls back to FeatureConfig.DEFAULT when pg has none.
        val helper =
            ConfigMerger.mergeUseCaseConfigs(
                useCases,
                pg.retrieveOption(FeatureKeys.FEATURE, FeatureConfig.DEFAULT) as FeatureConfig,
                (primary as ConfigDefaults),
                expectedFps
            )
        val cameraId3: String = cameraInfo.getCameraId()
        val pendingUseCases = LinkedHashMap<Any?, Any?>()
        // Takes the resolver's frame-rate limit, or Int.MAX_VALUE when there are no new use cases
        // to resolve.
        var minimumFpsLowerBound: Int
        if (useCases.isNotEmpty()) {
            val configToUseCase = LinkedHashMap<Any?, Any?>()
            val configToSizes = LinkedHashMap<Any?, Any?>()
            var sensorRect: Rect? = null
            // A NullPointerException from the sensor lookup is swallowed, leaving largestJpegSize
            // null for the size sorter.
            try {
                sensorRect = cameraInfo.getSensorRect()
            } catch (exc: NullPointerException) {
            }
            val largestJpegSize: Size? = if (sensorRect != null) RectSizes.toSize(sensorRect) else null
            val sizeSorter = CallbackHolder(cameraInfo, largestJpegSize)
            var isPreviewStabilizationOn = false
            for (useCase in useCases) {
                useCase as CameraUseCase
                val configPair = helper.get(useCase)
                    ?: run {
                        Failures.raise("Required value was null.")
                        return null
                    }
                configPair as ConfigPair
                // Merge the use case's config with the extended and default configs
                val updatedUseCaseConfig = useCase.mergeConfigs(cameraInfo, configPair.first, configPair.second)
                configToUseCase.put(updatedUseCaseConfig, useCase)
                configToSizes.put(updatedUseCaseConfig, sizeSorter.sortedOutputSizes(updatedUseCaseConfig))
                // Each preview or SharedStream use case overwrites the flag, so the last such use
                // case in iteration order decides it; only a stabilization value of 2 sets it.
                if (useCase is PreviewUseCase || useCase is SharedStream) {
                    isPreviewStabilizationOn = updatedUseCaseConfig.getPreviewStabilization() == 2
                }
            }
            val combinationLookup = secondary as SurfaceCombinationLookup? ?: run {
                Failures.raiseCheck("Required value was null.")
                return null
            }
            val attachedSurfaces = ArrayList(attachedSurfaceInfo.keys)
            var hasFeatureUseCase = false
            // Becomes true as soon as any new use case counts as a feature use case.
            for (useCase in useCases) {
                if (ConfigMerger.isFeatureUseCase(useCase as CameraUseCase)) {
                    hasFeatureUseCase = true
                    break
                }
            }

            Preconditions.checkArgument("No new use cases to be bound.", !configToSizes.isEmpty())
            val combinations = combinationLookup.byCameraId.get(cameraId3) as SupportedCombinations?
            Preconditions.checkArgument(
                "No such camera id in supported combination list: $cameraId3",
                combinations != null
            )
            // Returns specs for new use cases keyed by merged config, specs for attached surfaces
            // keyed by PendingUseCase, and the frame-rate limit.
            val resolution = combinations!!.resolveSpecs(
                cameraMode,
                attachedSurfaces,
                configToSizes,
                isPreviewStabilizationOn,
                hasFeatureUseCase,
                isStrictFpsRequired
            )
            val newSpecs = resolution.newSpecs
            val attachedSpecs = resolution.attachedSpecs
            minimumFpsLowerBound = resolution.frameRateLimit

            // Every new use case must receive a spec; a single missing one aborts the whole
            // result.
            for ((useCaseConfig, useCase) in configToUseCase.entries) {
                val spec = newSpecs.get(useCaseConfig)
                if (spec != null) {
                    pendingUseCases.put(useCase, spec)
                } else {
                    Failures.raise("Required value was null.")
                    return null
                }
            }

            // Only attached specs whose key was built in the first pass are applied, each to the
            // use case that PendingUseCase came from.
            for ((surfaceInfo, spec) in attachedSpecs.entries) {
                if (attachedSurfaceInfo.containsKey(surfaceInfo)) {
                    val useCaseForSurface = attachedSurfaceInfo.get(surfaceInfo)
                    if (useCaseForSurface != null) {
                        pendingUseCases.put(useCaseForSurface, spec)
                    } else {
                        Failures.raise("Required value was null.")
                        return null
                    }
                }
            }
        } else {
            minimumFpsLowerBound = Int.MAX_VALUE
        }

        val first: Map<Any?, Any?> = resultForAttachedUseCases.first
        // Combines the kept specs of attached use cases with pendingUseCases, which holds resolved
        // specs for new use cases and for any attached use case the resolver reported.
        return StreamSpecResult(
            minimumFpsLowerBound,
            first + pendingUseCases
        )
    }

    /**
     * Allowed only after restore has run. Returns the bundle stored under the key, or null when
     * there is no restored state or no such key. The key is removed either way, so a second call
     * for it returns null.
     */
    fun consumeRestoredState(key: String): Bundle? {
        val provider = primary as SavedStateCore
        if (!provider.isRestored) {
            Failures.raiseCheck("You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state")
            return null
        }
        val restoredState = provider.restoredState ?: return null
        var result: Bundle? = null
        if (restoredState.containsKey(key)) {
            result = Bundles.getBundle(restoredState, key)
        }

        restoredState.remove(key)
        // Consuming the last remaining key drops restoredState entirely; with keys a and b,
        // consuming a leaves b, and consuming b sets restoredState to null.
        return if (restoredState.isEmpty) {
            provider.restoredState = null
            result
        } else {
            result
        }
    }

    /**
     * Locks the same secondary object that enqueueImage locks; the lock is reentrant, so the
     * nested call from there works, and ArrayDeque.removeLast throws on an empty deque.
     */
    fun pollLast(): Any? {
        synchronized(this.secondary!!) {
            return (primary as ArrayDeque<Any>).removeLast()
        }
    }

    override fun onSuccess(t: Any?) {
        when (kind) {
            8.toByte() -> {
                val videoProcessor = t as ProcessorOutput
                val surfaceProcessorNode =
                    (secondary as CallbackHolder).primary as SurfaceProcessor
                // Once the node is released, the arriving processor output is closed instead of
                // being wired in.
                if (surfaceProcessorNode.released.get()) {
                    videoProcessor.close()
                } else {
                    // Both actions are built with kind 14 around the processor output and handed
                    // to executeSafely together.
                    surfaceProcessorNode.executeSafely(
                        PairedAction(surfaceProcessorNode, videoProcessor, 14.toByte()),
                        SingleAction(videoProcessor, 14.toByte())
                    )
                }
            }
            9.toByte() -> {
                Preconditions.checkState(null, (primary as Promise).set(null))
            }
            10.toByte() -> {
                val consumer = primary as ResultConsumer
                val surface = secondary as Surface
                consumer.accept(SurfaceResult(0, surface))
            }
            else -> {
                // The default branch serves the texture-view role: it rejects result code 3,
                // releases the primary SurfaceTexture and clears the owner's pendingRelease.
                Preconditions.checkState(
                    "Unexpected result from SurfaceRequest. Surface was provided twice.",
                    (t as SurfaceResult).code != 3
                )
                Log.debug(
                    "TextureViewImpl",
                    "SurfaceTexture about to manually be destroyed"
                )
                (primary as SurfaceTexture).release()
                val host = (secondary as TextureViewCallback).owner
                if (host.pendingRelease != null) {
                    host.pendingRelease = null
                }
            }
        }
    }

    /**
     * Keeps only images whose capture result shows autofocus locked or passively focused and both
     * auto-exposure and auto-white-balance converged; every other image, including one with no
     * capture result, is closed at once.
     */
    fun enqueueImage(image: CapturedImage) {
        val imageInfo = image.getImageInfo()
        val tag = if (imageInfo is CaptureImageInfo) imageInfo.result else null
        var oldestImage: Any? = null
        if (tag != null &&
            (tag.getAfState() == AfState.LOCKED_FOCUSED || tag.getAfState() == AfState.PASSIVE_FOCUSED) &&
            tag.getAeState() == AeState.CONVERGED &&
            tag.getAwbState() == AwbState.CONVERGED
        ) {
            synchronized(secondary!!) {
                // Holds at most three images with the newest at the front; with [c,b,a] queued,
                // adding d removes a and leaves [d,c,b].
                if ((primary as ArrayDeque<Any>).size >= 3) {
                    oldestImage = pollLast()
                }
                (primary as ArrayDeque<Any>).addFirst(image)
            }
            // The evicted image is closed only after the lock on the deque has been released.
            if (oldestImage != null) {
                (oldestImage as CapturedImage).close()
            }
            return
        }
        image.close()
    }

    /**
     * Walks the attach map in insertion order and collects session configs of entries that are
     * both active and attached, logging their names with the camera id held in primary.
     */
    fun getActiveAttachedUseCases(): SessionConfigCollector {
        val builder = SessionConfigCollector()
        val listToLog = ArrayList<String>()
        for ((str, value) in (secondary as LinkedHashMap<String, UseCaseAttachInfo>).entries) {
            if (value.active && value.attached) {
                builder.add(value.sessionConfig)
                listToLog.add(str)
            }
        }
        Log.debug(
            "UseCaseAttachState",
            "Active and attached use case: $listToLog for camera: ${primary as String}"
        )
        return builder
    }

    /**
     * Collects session configs of every attached entry, whether active or not.
     */
    fun getAllUseCases(): SessionConfigCollector {
        val builder = SessionConfigCollector()
        val listToLog = ArrayList<String>()
        for ((str, value) in (secondary as LinkedHashMap<String, UseCaseAttachInfo>).entries) {
            if (!value.attached) {
                continue
            }
            builder.add(value.sessionConfig)
            listToLog.add(str)
        }
        Log.debug("UseCaseAttachState", "All use case: $listToLog for camera: ${primary as String}")
        return builder
    }

    /**
     * Returns a read-only view of the session configs of attached entries.
     */
    fun getActiveUseCaseConfigs(): Collection<Any?> {
        val newArrayList = ArrayList<Any?>()

        for (map in (secondary as LinkedHashMap<*, *>).entries) {
            if ((map.value as UseCaseAttachInfo).attached) {
                newArrayList.add((map.value as UseCaseAttachInfo).sessionConfig)
            }
        }

        return Collections.unmodifiableCollection(newArrayList)
    }

    /**
     * Same filter as above but returns each entry's use-case config, again as a read-only view.
     */
    fun getAttachedUseCaseConfigs(): Collection<Any?> {
        val newArrayList = ArrayList<Any?>()

        for (map in (secondary as LinkedHashMap<*, *>).entries) {
            if ((map.value as UseCaseAttachInfo).attached) {
                newArrayList.add((map.value as UseCaseAttachInfo).useCaseConfig)
            }
        }

        return Collections.unmodifiableCollection(newArrayList)
    }

    /**
     * Scans the registered providers under the registry lock and returns the one under the
     * saved-state-handles key, or null if it is absent or null.
     */
    fun getSavedStateHandlesProvider(): StateProvider? {
        val provider = primary as SavedStateCore

        synchronized(provider.lock) {
            for ((key, value) in provider.providers as Map<*, *>) {
                val componentKey = key as String
                val savedStateProvider = value as StateProvider?

                if (componentKey == "androidx.lifecycle.internal.SavedStateHandlesProvider" &&
                    savedStateProvider != null
                ) {
                    return savedStateProvider
                }
            }
            return null
        }
    }

    /**
     * An unknown name counts as not attached.
     */
    fun isUseCaseAttached(useCaseId: String): Boolean {
        val map = secondary as LinkedHashMap<String, UseCaseAttachInfo>
        if (!map.containsKey(useCaseId)) {
            return false
        }
        return map.get(useCaseId)!!.attached
    }

    /**
     * Attaches the registry if needed, refuses once the owner is STARTED or later, and may run
     * only once; the restored state is the nested bundle under the registry key, or null when that
     * key is absent.
     */
    fun performRestore(bundle: Bundle?) {
        val provider = primary as SavedStateCore
        val owner: LifecycleOwner = provider.owner

        if (!provider.isAttached) {
            provider.performAttach()
        }

        if (owner.lifecycle.currentState.compareTo(Lifecycle.State.STARTED) >= 0) {
            val s = "performRestore cannot be called when owner is " + owner.lifecycle.currentState
            throw IllegalStateException(s)
        }

        if (!provider.isRestored) {
            provider.restoredState =
                if (bundle != null && bundle.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key")) {
                    Bundles.getBundle(bundle, "androidx.lifecycle.BundlableSavedStateRegistry.key")
                } else {
                    null
                }

            provider.isRestored = true
            return
        }
        Failures.raiseCheck("SavedStateRegistry was already restored.")
    }

    /**
     * Builds one bundle from any restored state not yet consumed plus each provider's fresh state,
     * so a provider's key overwrites a restored key of the same name. It is written under the
     * registry key only when non-empty.
     */
    fun performSave(bundle: Bundle) {
        val provider = primary as SavedStateCore
        val components: Map<String, Any?> = emptyMap()
        val pairs: Array<kotlin.Pair<String, Any?>>
        if (components.isEmpty()) {
            pairs = arrayOf()
        } else {
            val list = ArrayList<kotlin.Pair<String, Any?>>(components.size)
            for ((key, value) in components) {
                list.add(key to value)
            }
            pairs = list.toTypedArray()
        }
        val componentsBundle = BundleFactory.bundleOf(*pairs)

        val restoredState = provider.restoredState
        if (restoredState != null) {
            componentsBundle.putAll(restoredState)
        }

        synchronized(provider.lock) {
            for ((key, value) in provider.providers as Map<*, *>) {
                val componentKey = key as String
                val savedState = (value as StateProvider).saveState()
                componentsBundle.putBundle(componentKey, savedState)
            }
        }

        if (!componentsBundle.isEmpty) {
            bundle.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", componentsBundle)
        }
    }

    /**
     * Keys are unique: registering a second provider under an existing key throws, and the check
     * and the insert happen under one lock.
     */
    fun registerSavedStateProvider(key: String, stateProvider: StateProvider) {
        val provider = primary as SavedStateCore

        synchronized(provider.lock) {
            if (provider.providers.containsKey(key)) {
                throw IllegalArgumentException(
                    "SavedStateProvider with the given key is already registered"
                )
            }

            provider.providers.put(key, stateProvider)
        }
    }

    /**
     * Requires that saving state is still allowed, and creates the RecreationRegistry in secondary
     * on first use. It then checks via reflection that AutoRecreated has a no-argument
     * constructor. Its class name is added to a LinkedHashSet, so repeated calls record it once.
     */
    fun runOnNextRecreation() {
        if ((primary as SavedStateCore).isAllowingSavingState) {
            val savedState = secondary as RecreationRegistry?
            secondary = savedState ?: RecreationRegistry(this)

            try {
                AutoRecreated::class.java.getDeclaredConstructor()
            } catch (e: NoSuchMethodException) {
                throw IllegalArgumentException(
                    "Class " + AutoRecreated::class.java.simpleName + " must have default constructor in order to " + "be automatically recreated",
                    e
                )
            }

            val registry = secondary as RecreationRegistry?

            if (registry != null) {
                val name = AutoRecreated::class.java.name
                (registry.classNames as LinkedHashSet<String>).add(name)
            }
            return
        }
        Failures.raiseCheck("Can not perform this action after onSaveInstanceState")
    }

    /**
     * Both lookups synchronize on this holder and build the cache key with a false flag, differing
     * only in whether a resolved type or a raw class is used.
     */
    fun getSingletonFor(s: ResolvedType): ValueSerializer? {
        synchronized(this) {
            val cache = primary as LruCache
            val key = TypeCacheKey(s, false)
            return (cache.map as CacheMap).get(key) as ValueSerializer?
        }
    }

    fun getSingletonForClass(c: Class<*>): ValueSerializer? {
        synchronized(this) {
            val cache = primary as LruCache
            val key = TypeCacheKey(c, false)
            return (cache.map as CacheMap).get(key) as ValueSerializer?
        }
    }

    /**
     * Ignores names that were never added, and replaces an entry's configs while carrying over its
     * attached and active flags.
     */
    fun updateUseCase(
        s: String,
        sessionConfig: SessionSettings?,
        useCaseConfig: UseCaseOptions,
        streamSpec: StreamSpec?,
        list: List<*>
    ) {
        val map = secondary as LinkedHashMap<String, UseCaseAttachInfo>
        if (!map.containsKey(s)) {
            return
        }

        val newUseCaseConfig = UseCaseAttachInfo(sessionConfig, useCaseConfig, streamSpec, list)
        val previous = map.get(s)!!
        newUseCaseConfig.attached = previous.attached
        newUseCaseConfig.active = previous.active

        // Putting an existing key into a LinkedHashMap keeps its original position, so iteration
        // order in the getters is unchanged.
        map.put(s, newUseCaseConfig)
    }

    /**
     * Copies both maps while holding each map's own lock, then works on the copies. Each value is
     * a Boolean; when includeAll is false, only entries whose value is true are handled. Each
     * handled pending result is failed with the given status, and each handled task source with a
     * StatusException carrying it.
     */
    fun notifyCompletion(includeAll: Boolean, status: Status) {
        val pendingResults = synchronized(primary as Map<*, *>) {
            HashMap<Any?, Any?>(primary as Map<*, *>)
        }

        val taskSources = synchronized(secondary as Map<*, *>) {
            HashMap<Any?, Any?>(secondary as Map<*, *>)
        }

        for (entry in pendingResults.entries) {
            if (!includeAll && !(entry.value as Boolean)) {
                continue
            }
            (entry.key as PendingResult).forceFailure(status)
        }

        for (entry in taskSources.entries) {
            if (!includeAll && !(entry.value as Boolean)) {
                continue
            }
            (entry.key as TaskSource).trySetError(StatusException(status))
        }
    }

    /**
     * General constructor storing both slots directly with no per-kind defaults.
     */
    constructor(primary: Any?, secondary: Any?, kind: Byte) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    // Same as above, with the two values passed in reverse order
    constructor(secondary: Any?, primary: Any?, kind: Byte, swapped: Boolean) {
        this.kind = kind
        this.secondary = secondary
        this.primary = primary
    }

    /**
     * Sets both slots before calling StartupChecks.ensure.
     */
    constructor(source: WrappedSource) {
        kind = 21
        secondary = PendingState()
        primary = source
        StartupChecks.ensure()
    }

    /**
     * Pairs a logging client built with the "mlkit:vision" options with an AtomicLong initialised
     * to -1.
     */
    constructor(context: Context) {
        kind = 23
        secondary = AtomicLong(-1L)
        val options = LoggingOptions("mlkit:vision")
        primary = LoggingClient(context, LoggingClient.API, options, ClientSettings.DEFAULT)
    }

    /**
     * Kind 3 nests a kind 2 holder over the same provider in secondary; every other kind stores
     * only the provider.
     */
    constructor(provider: SavedStateCore, kind: Byte) {
        this.kind = kind
        when (kind) {
            3.toByte() -> {
                primary = provider
                secondary = TypedHolder(provider, 2.toByte())
            }
            else -> {
                primary = provider
            }
        }
    }

    /**
     * Creates the three-image deque and the separate lock object used by enqueueImage and
     * pollLast; the callback argument is not stored.
     */
    constructor(callback: BufferCallback) {
        kind = 17
        secondary = Any()
        primary = ArrayDeque<Any>(3)
    }

    /**
     * Secondary is the insertion-ordered map from use-case name to attach info that the use-case
     * methods read and update.
     */
    constructor(cameraId: String) {
        kind = 15
        secondary = LinkedHashMap<String, UseCaseAttachInfo>()
        primary = cameraId
    }

    /**
     * Leaves both slots null.
     */
    constructor(kind: Byte, flag: Boolean) {
        this.kind = kind
    }

    /**
     * Secondary starts as null and must be set to a SurfaceCombinationLookup before
     * resolveSuggestedConfigs is called.
     */
    constructor(defaults: ConfigDefaults) {
        kind = 7
        primary = defaults
        secondary = null
    }

    /**
     * Only secondary is set, to an AtomicBoolean starting at true; primary stays null.
     */
    constructor(owner: ToggleOwner) {
        kind = 16
        secondary = AtomicBoolean(true)
    }
}
