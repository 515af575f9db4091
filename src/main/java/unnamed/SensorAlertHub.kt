/*
 * Packs several unrelated Android helpers into one class that keeps its state in four untyped
 * slots: each constructor decides what the slots hold, and each method casts them back to the
 * types it expects. The emoji constructor indexes glyph metadata into a codepoint trie. The
 * fragment methods keep an added list and an active map, and getViewModel caches view models in a
 * store under a lock. The context constructor wires either sensor-fault notifications over a
 * notification store and shared preferences, or Bluetooth LE connections and timed scans on the
 * main looper. A method called on an instance built by a different constructor fails at its first
 * cast, so each instance must stay within one role.
 */
package unnamed

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.PermissionChecker
import androidx.lifecycle.Lifecycle
import java.io.Closeable
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import tms.zipptork.bt.R

/**
 * Shared holder whose four slots take a different meaning depending on the constructor used:
 * emoji metadata, view-model lookup, fragment bookkeeping, sensor-fault notifications,
 * Bluetooth LE access, action-mode wrapping or duplicate-name detection.
 */
class SensorAlertHub : Provider {
    /**
     * Role depends on the constructor: emoji metadata list, model store, closeable, context, or
     * the added-fragment list that addFragment and getFragments lock on.
     */
    @JvmField
    var first: Any? = null

    /**
     * Holds the codepoint char array, view-model factory, NotificationManager, BluetoothManager,
     * active-fragment map, subscriber registry, action-mode callback, or the first name seen by
     * isDuplicate.
     */
    @JvmField
    var second: Any? = null

    /**
     * Holds the codepoint trie, default extras, NotificationStore, connection map, action-mode
     * wrapper list, or the second distinct name seen by isDuplicate.
     */
    @JvmField
    var third: Any? = null

    /**
     * Holds the typeface, the view-model lock, notification preferences, main-looper Handler,
     * subscriber set, retained-fragment store, menu cache, or isDuplicate's overflow set once a
     * third distinct name arrives.
     */
    @JvmField
    var fourth: Any? = null

    /** Reads the emoji metadata table and indexes every glyph by its codepoints. */
    constructor(typeface: Typeface, metadataList: EmojiMetadataList) {
        fourth = typeface
        first = metadataList
        third = CodepointTrie(1024)
        // A zero field offset means the vector is absent and its size is 0; otherwise the stored
        // relative offset leads to the vector start, whose first int is the element count.
        val listOffset = metadataList.fieldOffset(6)
        val listSize: Int
        if (listOffset != 0) {
            val vectorPosition = listOffset + metadataList.position
            val vectorStart = (metadataList.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
            listSize = (metadataList.buffer as ByteBuffer).getInt(vectorStart)
        } else {
            listSize = 0
        }
        // Two chars are reserved per glyph so that each id fits even when it needs a surrogate
        // pair.
        second = CharArray(listSize shl 1)
        val countOffset = metadataList.fieldOffset(6)
        val count: Int
        if (countOffset != 0) {
            val vectorPosition = countOffset + metadataList.position
            val vectorStart = (metadataList.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
            count = (metadataList.buffer as ByteBuffer).getInt(vectorStart)
        } else {
            count = 0
        }
        for (index in 0 until count) {
            val glyph = EmojiGlyph(this, index)
            val idEntry = glyph.metadataEntry()
            val idOffset = idEntry.fieldOffset(4)
            // Character.toChars writes one char at index*2 for a codepoint in the Basic
            // Multilingual Plane and two for a supplementary one; a missing id field is written as
            // codepoint 0.
            Character.toChars(
                if (idOffset != 0) (idEntry.buffer as ByteBuffer).getInt(idOffset + idEntry.position) else 0,
                second as CharArray,
                index shl 1
            )
            val lengthEntry = glyph.metadataEntry()
            val lengthOffset = lengthEntry.fieldOffset(16)
            val codepointsLength: Int
            if (lengthOffset != 0) {
                val vectorPosition = lengthOffset + lengthEntry.position
                val vectorStart = (lengthEntry.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
                codepointsLength = (lengthEntry.buffer as ByteBuffer).getInt(vectorStart)
            } else {
                codepointsLength = 0
            }
            // A glyph without codepoints is rejected before it reaches the trie.
            Checks.checkArgument("invalid metadata codepoint length", codepointsLength > 0)
            val trie = third as CodepointTrie
            val endEntry = glyph.metadataEntry()
            val endOffset = endEntry.fieldOffset(16)
            val endLength: Int
            if (endOffset != 0) {
                val vectorPosition = endOffset + endEntry.position
                val vectorStart = (endEntry.buffer as ByteBuffer).getInt(vectorPosition) + vectorPosition
                endLength = (endEntry.buffer as ByteBuffer).getInt(vectorStart)
            } else {
                endLength = 0
            }
            // The glyph is inserted under its codepoint sequence from position 0 to length-1, so
            // lookups walk the trie one codepoint at a time.
            trie.put(glyph, 0, endLength - 1)
        }
    }

    /**
     * Slots for getViewModel: model store, factory, default extras, and the lock that every lookup
     * synchronizes on.
     */
    constructor(store: ModelStore, factory: ViewModelFactory, extras: Extras) {
        first = store
        second = factory
        third = extras
        fourth = SyncLock(8.toByte())
    }

    /**
     * Only the closeable slot is set; duplicate builds its copies this way, so every copy shares
     * the same closeable.
     */
    constructor(closeable: Closeable) {
        first = closeable
    }

    /** Kind 7 sets up sensor-fault notifications; any other kind sets up Bluetooth LE access. */
    constructor(context: Context, kind: Byte) {
        // Kind 7 selects the notification layout; every other value, including 0, selects the
        // Bluetooth layout.
        when (kind.toInt()) {
            7 -> {
                // showSensorNotification, cancelNotifications, saveSettings and getLocalizedContext
                // read these four slots.
                first = context
                second = context.getSystemService(NotificationManager::class.java)
                third = NotificationStore(1.toByte())
                fourth = context
                    .getSharedPreferences("tms_sensor_fault_notifications", Context.MODE_PRIVATE)
            }
            else -> {
                // Bluetooth layout used by connect, getAdapter and startBleScan; the connection
                // map is concurrent and keyed by device address.
                first = context
                second = context.getSystemService(BluetoothManager::class.java)
                third = ConcurrentHashMap<String, BleCentralConnection>()
                // A main-looper Handler, so scan stop tasks run on the main thread.
                fourth = Handler(Looper.getMainLooper())
                val bluetoothReceiver = BluetoothStateReceiver(this, 1.toByte())
                val intentFilter = IntentFilter().apply {
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                }
                // The receiver is given this hub and gets adapter state broadcasts from
                // construction onward.
                context.registerReceiver(bluetoothReceiver, intentFilter)
            }
        }
    }

    /** The Bluetooth layout, as the plug-in's BleSensorManager. */
    constructor(context: Context) : this(context, 0.toByte())

    constructor(owner: SessionOwner, hub: EventHub, flags: FlagSource, registry: StateRegistry) {
        first = owner
        second = hub
        third = flags
        fourth = registry
    }

    /**
     * General form that get uses to assemble an instance from four provided values.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Leaves all slots null; isDuplicate works from that starting state, while the other methods
     * need their slots set first.
     */
    constructor()

    /**
     * The membership check runs outside the lock and only the add is synchronized; a fragment
     * already in the list goes to Logger.failWith, and its added flag is left unchanged.
     */
    fun addFragment(fragment: AppFragment) {
        if (!(first as ArrayList<AppFragment>).contains(fragment)) {
            synchronized(first as ArrayList<AppFragment>) {
                (first as ArrayList<AppFragment>).add(fragment)
            }
            fragment.added = true
            return
        }
        Logger.failWith(fragment, "Fragment already added: ")
    }

    /**
     * The set in fourth removes repeats, so a subscriber is registered with the default -1 only on
     * its first add.
     */
    fun addSubscriber(subscriber: Subscriber) {
        if ((fourth as LinkedHashSet<Any>).add(subscriber)) {
            (second as SubscriberRegistry).register(this, subscriber, -1)
        }
    }

    fun addPrioritySubscriber(subscriber: PrioritySubscriber, priority: Int) {
        // Only priorities 0 and 1 pass; any other value is reported and nothing is registered.
        if (priority != 1 && priority != 0) {
            Errors.reportInvalid(Texts.prefixed(priority, "Unsupported priority value: "))
            return
        }
        // As in addSubscriber, a subscriber already in the set is not registered again, even with
        // a different priority.
        if ((fourth as LinkedHashSet<Any>).add(subscriber)) {
            (second as SubscriberRegistry).register(this, subscriber, priority)
        }
    }

    /**
     * The copy shares the same closeable, and every other slot is null.
     */
    fun duplicate(): SensorAlertHub {
        return SensorAlertHub(first as Closeable)
    }

    /** Cancels the notifications for the given keys, or all of them when [keys] is null. */
    fun cancelNotifications(keys: List<String>?) {
        val store = third as NotificationStore
        val cancel = ArrayList<Int>()
        // Removals happen under the store lock, and the cancel calls run only after it is
        // released.
        synchronized(store) {
            // A null list snapshots all keys first, so removing entries does not disturb the
            // iteration; distinct drops repeats, so [a, a, b] becomes [a, b].
            val targets = if (keys == null) store.entries.keys.toList()
            else keys.distinct()
            for (key in targets) {
                // Keys with no stored notification give a null id and are skipped.
                val notification = store.entries.remove(key) as StoredNotification?
                val id = notification?.id?.toInt()
                if (id != null) cancel.add(id)
            }
        }
        val notificationManager = second as NotificationManager
        for (id in cancel) {
            notificationManager.cancel(id)
        }
    }

    fun saveSettings(settings: Settings) {
        // Validation runs before anything is written.
        settings.validate()
        val editor = (fourth as SharedPreferences).edit()
        editor.putString("title", settings.title)
        for (entry in settings.messages.entries) {
            // Each message is stored under its sensor key, and showSensorNotification reads it back as
            // the text override for that sensor.
            editor.putString(entry.key as String, entry.value as String)
        }
        // A null locale leaves the saved one as is; an empty string clears it so the base context
        // is used; any other value is stored as a language tag.
        val locale = settings.locale
        if (locale != null) {
            if (locale.isEmpty()) {
                editor.remove("locale")
            } else {
                editor.putString("locale", locale)
            }
        }
        // apply updates the in-memory preferences at once, so getLocalizedContext below already
        // sees the new locale.
        editor.apply()
        val localized = getLocalizedContext()
        // With settingsInitialization true, ensureChannel only renames channels that already exist
        // into the new language and creates none.
        ensureChannel(
            context = localized,
            hub = this,
            settingsInitialization = true,
            channelId = CHANNEL_WARNING,
            nameRes = R.string.sensor_fault_warning_channel,
            importance = NotificationManager.IMPORTANCE_DEFAULT
        )
        ensureChannel(
            context = localized,
            hub = this,
            settingsInitialization = true,
            channelId = CHANNEL_CRITICAL,
            nameRes = R.string.sensor_fault_critical_channel,
            importance = NotificationManager.IMPORTANCE_HIGH
        )
    }

    /** Opens a connection to [address], reusing an existing one when it accepts the adapter. */
    @Synchronized
    fun connect(address: String) {
        // Malformed addresses are rejected before any adapter or connection work.
        if (!BluetoothAdapter.checkBluetoothAddress(address))
            throw IllegalArgumentException("BLE_ADDRESS_INVALID")
        // The adapter is fetched once and used both for a new connection and for any reconnect
        // attempt.
        val adapter = getAdapter() ?: throw IllegalStateException("BLUETOOTH_UNAVAILABLE")
        // Built up front, though it is only used when no connection is mapped for the address yet.
        val connection = BleCentralConnection(this, address)
        val connections = third as ConcurrentHashMap<String, BleCentralConnection>
        // Claims the address slot atomically; if another connection holds it, that connection is
        // asked to reconnect, and the claim is retried whenever reconnect returns false.
        do {
            val old = connections.putIfAbsent(address, connection)
            if (old == null) {
                try {
                    connection.connect(adapter, false)
                } catch (ex: Throwable) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // connection, then the failure propagates to the caller.
                    connections.remove(address, connection)
                    throw ex
                }
                return
            }
        } while (!old.ensureConnected(adapter))
    }

    /**
     * Each call reads all four providers afresh and returns a new hub built with the four-argument
     * constructor.
     */
    override fun get(): Any {
        val executor = (first as Provider).get() as Executor
        val dependency = (second as Provider).get() as Dependency
        val provided = (third as DependencyProvider).get() as DependencyProvider
        val otherDependency = (fourth as Provider).get() as Dependency
        return SensorAlertHub(executor, dependency, provided, otherDependency)
    }

    fun activate(subscriber: Subscriber, request: StartRequest?) {
        val registry = second as SubscriberRegistry
        // Only a registry in state 0 is activated; in any other state the call has no effect.
        if (registry.state == 0) {
            val entry = registry.entryFor(-1)
            registry.currentEntry = entry
            // State becomes -1, with the entry for -1 current and this subscriber active.
            registry.state = -1
            registry.activeSubscriber = subscriber
            if (request != null) {
                // The start request runs later on the registry's executor, not inside this call.
                registry.executor.post(StartRequestTask(request))
            }
        }
    }

    fun getAdapter(): BluetoothAdapter? {
        // A missing manager and a missing adapter both end in the unavailable branch.
        val adapter = (second as BluetoothManager?)?.adapter
        if (adapter == null) {
            Logger.fail("BLUETOOTH_UNAVAILABLE")
            return null
        }
        if (!adapter.isEnabled) {
            Logger.fail("BLUETOOTH_DISABLED")
            return null
        }
        return adapter
    }

    fun findActiveFragment(who: String): AppFragment? {
        // makeInactive keeps keys mapped to null, so a who that is known but inactive also gives
        // null.
        val state = (second as HashMap<String, FragmentStateHolder?>)[who]
        if (state != null) {
            return state.fragment
        }
        return null
    }

    /** Looks for [who] among the active fragments and, recursively, their child fragments. */
    fun findFragmentByWho(who: String): AppFragment? {
        // The search is depth first: each active fragment is checked, and its child fragment
        // manager's store is searched recursively before the next active fragment.
        for (state in (second as HashMap<String, FragmentStateHolder?>).values) {
            if (state != null) {
                var fragment: AppFragment? = state.fragment
                if (who != state.fragment.who) {
                    fragment = state.fragment.childFragmentManager.fragmentStore.findFragmentByWho(who)
                }
                if (fragment != null) {
                    return fragment
                }
            }
        }
        return null
    }

    fun getActionModeWrapper(mode: CompatActionMode): ActionModeWrapper {
        // Wrappers are matched by identity on the wrapped mode; a new one is made and cached the
        // first time a mode is seen, and this list only grows.
        val wrappers = third as ArrayList<ActionModeWrapper?>
        val size = wrappers.size
        for (i in 0 until size) {
            val wrapper = wrappers[i]
            if (wrapper != null && wrapper.wrapped === mode) {
                return wrapper
            }
        }
        val wrapper = ActionModeWrapper(first as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    fun getActiveFragmentStateHolders(): ArrayList<FragmentStateHolder> {
        val list = ArrayList<FragmentStateHolder>()
        for (state in (second as HashMap<String, FragmentStateHolder?>).values) {
            // Entries cleared by makeInactive are skipped.
            if (state != null) {
                list.add(state)
            }
        }
        return list
    }

    fun getActiveFragments(): ArrayList<AppFragment?> {
        val list = ArrayList<AppFragment?>()
        for (state in (second as HashMap<String, FragmentStateHolder?>).values) {
            if (state != null) {
                list.add(state.fragment)
                continue
            }
            // Unlike the holder list, cleared entries are kept as null, so the result has one
            // element per map entry.
            list.add(null)
        }
        return list
    }

    fun getFragments(): List<AppFragment> {
        // The emptiness check is unlocked, and an empty list returns the shared immutable empty
        // list.
        if ((first as ArrayList<AppFragment>).isEmpty()) {
            return Collections.emptyList()
        }
        val list: ArrayList<AppFragment>
        // Otherwise a copy is taken under the list lock, so callers can iterate it while fragments
        // are being added.
        synchronized(first as ArrayList<AppFragment>) {
            list = ArrayList(first as ArrayList<AppFragment>)
        }
        return list
    }

    /** Returns the stored view model for [key] if it matches [modelClass], else creates and stores one. */
    fun getViewModel(modelClass: KotlinClassRef, key: String): ScopedModel {
        var viewModel: ScopedModel? = null
        // Lookup, type check and replacement all happen under the lock in fourth, so concurrent
        // callers asking for one key end up with one model.
        synchronized(fourth as SyncLock) {
            val store = first as ModelStore
            viewModel = store.models.get(key) as ScopedModel?
            var javaClass: Class<*> = modelClass.jClass
            val functionClasses = KotlinClassRef.functionClasses
            // Classes found in the function-class map are checked by arity instead of by
            // isInstance.
            val arity = functionClasses.get(javaClass) as Int?
            val matches: Boolean
            if (arity != null) {
                matches = FunctionArity.matches(arity, viewModel)
            } else {
                // isInstance is always false for a primitive class, so it is mapped to its boxed
                // type first.
                if (javaClass.isPrimitive) {
                    javaClass = JavaClassMapping.javaObjectTypeOf(KotlinClassRef(javaClass))
                }
                matches = javaClass.isInstance(viewModel)
            }
            // A missing model is null, which fails both checks and leads to creation.
            if (matches) {
                val factory = second as ViewModelFactory
                // A reused model is only reattached when the factory is a SavedStateFactory with a
                // lifecycle.
                if (factory is SavedStateFactory) {
                    val lifecycle: Lifecycle? = factory.lifecycle
                    if (lifecycle != null) {
                        val registry = factory.savedStateRegistry
                        SavedStateAttach.attach(viewModel, registry, lifecycle)
                    }
                }
            } else {
                // The creation extras are built from the defaults, with this key added under the
                // view-model key entry.
                val extras = MutableExtras(third as Extras)
                val viewModelKey = ViewModelKeys.viewModelKey
                extras.map.put(viewModelKey, key)
                val factory = second as ViewModelFactory
                // Tries the KClass create method first, then the Java class with extras, then the
                // plain Java class; an AbstractMethodError means the factory does not implement
                // that method, so the next one is tried.
                val created: ScopedModel = try {
                    factory.createForKClass(modelClass, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        factory.createWithExtras(JavaClassMapping.javaClassOf(modelClass), extras)
                    } catch (e1: AbstractMethodError) {
                        factory.create(JavaClassMapping.javaClassOf(modelClass))
                    }
                }
                viewModel = created
                val modelStore = first as ModelStore
                // A model already stored under the key, for example one of another class, is
                // cleared after it has been replaced.
                val previous = modelStore.models.put(key, created) as ScopedModel?
                previous?.clear()
            }
        }
        return viewModel as ScopedModel
    }

    /** Returns true when [name] has already been seen by this detector. */
    fun isDuplicate(name: String): Boolean {
        // The first two distinct names sit in second and third, and a set is only allocated on the
        // third distinct name, seeded with both; for example a→false, b→false, a→true, c→false
        // (set now a, b, c), c→true.
        val firstName = second as String?
        if (firstName == null) {
            second = name
            return false
        }
        if (name == firstName) {
            return true
        }
        val secondName = third as String?
        if (secondName == null) {
            third = name
            return false
        }
        if (name == secondName) {
            return true
        }
        if (fourth as HashSet<String>? == null) {
            val seen = HashSet<String>(16)
            fourth = seen
            seen.add(second as String)
            (fourth as HashSet<String>).add(third as String)
        }
        // add returns false for a name already in the set, which is reported as a duplicate.
        return !(fourth as HashSet<String>).add(name)
    }

    fun getLocalizedContext(): Context {
        val context = first as Context
        // Without a saved locale, the base context is returned unchanged.
        val locale = (fourth as SharedPreferences).getString("locale", null) ?: return context
        // The configuration is copied so the base context keeps its own locale, while strings from
        // the new context follow the saved tag.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(locale))
        return context.createConfigurationContext(configuration)
    }

    fun makeActive(state: FragmentStateHolder) {
        val fragment = state.fragment
        val who = fragment.who
        val active = second as HashMap<String, FragmentStateHolder?>
        // An already active fragment is left as it is, so its holder is not replaced.
        if (active[who] != null) {
            return
        }
        active[fragment.who] = state
        if (FragmentHost.isLoggingEnabled(2)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    fun makeInactive(state: FragmentStateHolder) {
        val fragment = state.fragment
        // Retained fragments are also dropped from the retained store.
        if (fragment.retainInstance) {
            (fourth as RetainedFragmentStore).removeRetained(fragment)
        }
        // The key is kept with a null value, and the message is logged only when a holder was
        // actually removed.
        if ((second as HashMap<String, FragmentStateHolder?>).put(fragment.who, null) != null &&
            FragmentHost.isLoggingEnabled(2)
        ) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    fun onActionItemClicked(mode: CompatActionMode, item: MenuItem): Boolean {
        // Both the mode and the item are wrapped before the platform callback sees them, and the
        // mode wrapper is shared through getActionModeWrapper.
        return (second as ActionMode.Callback).onActionItemClicked(
            getActionModeWrapper(mode),
            WrappedMenuItem(first as Context, item as CompatMenuItem)
        )
    }

    fun onCreateActionMode(mode: CompatActionMode, menu: CompatMenu): Boolean {
        val callback = second as ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val cache = fourth as MenuCache
        // Menu wrappers are cached by compat menu, so repeat calls hand the callback the same
        // wrapper.
        var wrappedMenu = cache.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapper(first as Context, menu)
            cache.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Starts a low-latency BLE scan and stops it after [duration] milliseconds, at which point
     * [onScanFinished] receives the collected results.
     */
    fun startBleScan(
        duration: Long,
        onScanFinished: ScanCallbackListener,
        onScanUpdate: ScanCallbackListener
    ) {
        // If getAdapter returns null, the non-null assertion throws; a null scanner is logged and
        // the scan is skipped.
        val bluetoothLeScanner = getAdapter()!!.bluetoothLeScanner
        if (bluetoothLeScanner == null) {
            Logger.fail("BLUETOOTH_DISABLED")
            return
        }
        // Results are keyed by string in first-seen order; the callback fills them, and the stop
        // task later hands them to onScanFinished.
        val results = LinkedHashMap<String, ScanResult>()
        // The callback and the stop task share this one flag.
        val isScanning = AtomicBoolean(false)
        val scanCallback = ScanCallback(results, isScanning, onScanUpdate)
        // Null filters mean every advertisement found is reported.
        val scanFilters = null
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback)
        // The stop task is posted on the main-looper Handler, so it runs on the main thread after
        // duration milliseconds; for example, 10000 stops the scan after ten seconds.
        val stopScanTask = ScanStopTask(
            isScanning, onScanFinished, results, bluetoothLeScanner, scanCallback
        )
        (fourth as Handler).postDelayed(stopScanTask, duration)
    }

    internal val context get() = first as Context
    internal val handler get() = fourth as Handler
    @Suppress("UNCHECKED_CAST")
    internal val connections get() = third as ConcurrentHashMap<String, BleCentralConnection>

    internal fun bluetoothAdapter(): BluetoothAdapter? = getAdapter()

    /** Scans for [durationMs] and hands the devices seen, or the scan's failure, to the callbacks. */
    @Suppress("UNCHECKED_CAST")
    fun startScan(durationMs: Int, scanCallback: (List<Map<String, Any?>>) -> Unit, errorCallback: (Throwable) -> Unit) {
        startBleScan(
            durationMs.toLong(),
            { scanCallback(it as List<Map<String, Any?>>) },
            { errorCallback(it as Throwable) }
        )
    }

    /** Posts a sensor-fault notification once per sensor key; returns whether it was shown. */
    fun showSensorNotification(request: AlertRequest): Boolean {
        // Before Android 13 no runtime permission is needed; from Android 13 on,
        // POST_NOTIFICATIONS must be granted, otherwise nothing is stored or shown.
        val canNotify = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                PermissionChecker.checkSelfPermission(first as Context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        if (!canNotify) return false
        val alert = request.resolve()
        val store = third as NotificationStore
        // Reserving the key under the lock before posting means that concurrent calls for one
        // sensor post at most once.
        val notification = synchronized(store) {
            if (store.entries.containsKey(alert.sensor.key)) {
                // Already notified
                null
            } else {
                // A severity of exactly "critical" selects the high-importance channel; any other
                // value uses the warning channel.
                val notification = StoredNotification(
                    alert.sensor.notificationId,
                    alert.sensor.key,
                    alert.message,
                    if (alert.sensor.severity == "critical") CHANNEL_CRITICAL else CHANNEL_WARNING
                )
                store.entries[alert.sensor.key] = notification
                notification
            }
        }
        // A key already present, whether from an earlier post or one still in progress, returns
        // false.
        if (notification == null) return false
        return try {
            val localized = getLocalizedContext()
            // Unlike in saveSettings, missing channels are created here, named in the saved
            // locale.
            ensureChannel(
                context = localized,
                hub = this,
                settingsInitialization = false,
                channelId = CHANNEL_WARNING,
                nameRes = R.string.sensor_fault_warning_channel,
                importance = NotificationManager.IMPORTANCE_DEFAULT
            )
            ensureChannel(
                context = localized,
                hub = this,
                settingsInitialization = false,
                channelId = CHANNEL_CRITICAL,
                nameRes = R.string.sensor_fault_critical_channel,
                importance = NotificationManager.IMPORTANCE_HIGH
            )
            val notificationManager = second as NotificationManager
            val sharedPreferences = fourth as SharedPreferences
            val baseContext = first as Context
            val builder = NotificationBuilder(baseContext, notification.channelId)
            builder.notification.icon = baseContext.applicationInfo.icon
            // The saved title and the per-sensor text from saveSettings override the localized
            // defaults.
            val title = sharedPreferences.getString("title", null)
                ?: localized.getString(R.string.sensor_fault_title)
            builder.contentTitle = NotificationBuilder.limitLength(title)
            val text = sharedPreferences.getString(notification.key, null)
                ?: localized.getString(alert.sensor.messageRes)
            builder.contentText = NotificationBuilder.limitLength(text)
            val launchIntent = baseContext.packageManager
                .getLaunchIntentForPackage(baseContext.packageName)
            // Without a launch intent for this package, the notification has no tap action;
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            builder.contentIntent = if (launchIntent == null) null else PendingIntent.getActivity(
                baseContext,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Not auto-cancelled, alerts only once
            builder.setFlag(16, false)
            builder.setFlag(8, true)
            builder.category = "err"
            // Priority follows the chosen channel: 1 for critical, 0 for warning.
            builder.priority = if (notification.channelId == CHANNEL_CRITICAL) 1 else 0
            builder.notification.vibrate = longArrayOf(0)
            // The id comes from the sensor, the same id that cancelNotifications later passes to
            // cancel.
            notificationManager.notify(notification.id.toInt(), builder.build())
            true
        } catch (ex: Throwable) {
            // On any failure the reservation is removed, so a later call for this sensor can try
            // again.
            synchronized(store) {
                store.entries.remove(notification.key)
            }
            false
        }
    }

    companion object Helpers {
        /**
         * Volatile, so a hub assigned on one thread is seen by other threads.
         */
        @JvmField
        @Volatile
        var instance: SensorAlertHub? = null

        @JvmField
        val MONITOR = Monitor(3.toByte())

        /**
         * Channel ids are fixed; only the channel names follow the locale.
         */
        const val CHANNEL_WARNING = "tms_sensor_warning"
        const val CHANNEL_CRITICAL = "tms_sensor_critical"

        /**
         * Renames an existing channel when its localized name changed; creates a missing channel
         * unless called during settings initialization.
         */
        @JvmStatic
        fun ensureChannel(
            context: Context,
            hub: SensorAlertHub,
            settingsInitialization: Boolean,
            channelId: String,
            nameRes: Int,
            importance: Int
        ) {
            // The name is read from the passed context, so a localized context gives a localized
            // name.
            val name = context.getString(nameRes)
            val notificationManager = hub.second as NotificationManager
            val existing = notificationManager.getNotificationChannel(channelId)
            if (existing == null) {
                // Settings changes only rename existing channels; creation waits for the first
                // notification.
                if (settingsInitialization) return
                notificationManager.createNotificationChannel(
                    NotificationChannel(channelId, name, importance).apply {
                        enableVibration(false)
                    }
                )
            } else if (existing.name.toString() != name) {
                // Submitting an existing channel again updates its name in place.
                existing.name = name
                notificationManager.createNotificationChannel(existing)
            }
        }
    }
}
