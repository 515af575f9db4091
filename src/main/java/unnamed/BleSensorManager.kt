/*
 * The Bluetooth LE role of SensorAlertHub (the hub built from a context in its Bluetooth layout):
 * the UUIDs of the sensor's GATT service, the GATT operation queue that BleCentralConnection runs
 * its operations through, the timed scan's callback and stop task, and the adapter state receiver.
 */
package unnamed

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/** The plug-in's process-wide BLE manager is the hub in its Bluetooth layout. */
typealias BleSensorManager = SensorAlertHub

object BleUuids {
    @JvmField val SERVICE_UUID: UUID = UUID.fromString("6e400001-7c6b-4f5a-9d3e-2b1e54d0a7c1")
    @JvmField val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400003-7c6b-4f5a-9d3e-2b1e54d0a7c1")
    @JvmField val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("6e400002-7c6b-4f5a-9d3e-2b1e54d0a7c1")
    /** The standard Client Characteristic Configuration descriptor. */
    @JvmField val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}

object TmsNativeBle {
    /** Answers a confirmed write with its result, the request time and the completion time (elapsed-realtime ns). */
    fun interface DeviceWriteCallback {
        fun onResult(result: Map<String, Any>)

        fun onPlatformClockSample(requestedAtNs: Long, completedAtNs: Long, success: Boolean) =
            onResult(mapOf("ok" to success, "requestedAtNs" to requestedAtNs, "completedAtNs" to completedAtNs))
    }
}

/** Logs a Bluetooth failure code; library callers use failWith to reject a repeated item and log for a message. */
object Logger {
    @JvmStatic fun fail(code: String) {
        Log.w("TmsBle", code)
    }

    @JvmStatic fun failWith(value: Any?, prefix: String): Nothing = throw IllegalStateException(prefix + value)

    @JvmStatic fun log(format: String, args: Array<Any?>) {
        Log.d("TmsBle", format.format(*args))
    }
}

object BlePermissions {
    @JvmStatic fun isGranted(context: Context): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT
        else Manifest.permission.ACCESS_FINE_LOCATION
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}

object BikeBleScanner {
    @JvmStatic fun isRadioOn(adapter: BluetoothAdapter): Boolean = adapter.isEnabled
}

enum class GattOperation { DISCOVER, SUBSCRIBE, WRITE }

/**
 * Runs one GATT operation at a time on the current client: an operation starts when the one
 * before it completes, and a start that fails completes it at once as unsuccessful.
 */
class GattOperationQueue {
    private class Entry(val operation: GattOperation, val onComplete: ((Boolean) -> Unit)?, val start: () -> Boolean)

    private val waiting = ArrayDeque<Entry>()
    private var current: Entry? = null

    /** A new or cleared client drops the operations queued for the old one. */
    var gatt: BluetoothGatt? = null
        @Synchronized set(value) {
            if (value !== field) {
                waiting.clear()
                current = null
            }
            field = value
        }

    @Synchronized
    fun enqueue(operation: GattOperation, onComplete: ((Boolean) -> Unit)?, start: () -> Boolean) {
        waiting.add(Entry(operation, onComplete, start))
        if (current == null) startNext()
    }

    @Synchronized
    fun pending(gatt: BluetoothGatt, operation: GattOperation): Boolean =
        this.gatt === gatt && current?.operation == operation

    @Synchronized
    fun complete(gatt: BluetoothGatt, operation: GattOperation, success: Boolean): Boolean {
        if (!pending(gatt, operation)) return false
        val entry = current!!
        current = null
        entry.onComplete?.invoke(success)
        if (current == null) startNext()
        return true
    }

    private fun startNext() {
        while (current == null) {
            val entry = waiting.poll() ?: return
            current = entry
            if (!runCatching(entry.start).getOrDefault(false)) {
                current = null
                entry.onComplete?.invoke(false)
            }
        }
    }
}

/** Hands a scan's outcome on: the devices found, or the scan's failure. */
fun interface ScanCallbackListener {
    fun onResult(value: Any?)
}

/** Collects scan results by device address; a failed scan is reported once. */
class ScanCallback(
    private val results: LinkedHashMap<String, ScanResult>,
    private val finished: AtomicBoolean,
    private val onFailure: ScanCallbackListener
) : android.bluetooth.le.ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        synchronized(results) { results[result.device.address] = result }
    }

    override fun onBatchScanResults(batch: MutableList<ScanResult>) {
        for (result in batch) onScanResult(0, result)
    }

    override fun onScanFailed(errorCode: Int) {
        if (!finished.getAndSet(true)) onFailure.onResult(IllegalStateException("BLE_SCAN_FAILED"))
    }
}

/** Stops the scan once its duration is over and hands on the devices seen, in first-seen order. */
class ScanStopTask(
    private val finished: AtomicBoolean,
    private val onFinished: ScanCallbackListener,
    private val results: LinkedHashMap<String, ScanResult>,
    private val scanner: BluetoothLeScanner,
    private val callback: ScanCallback
) : Runnable {
    @Suppress("MissingPermission")
    override fun run() {
        if (finished.getAndSet(true)) return
        runCatching { scanner.stopScan(callback) }
        val devices = synchronized(results) {
            results.values.map { mapOf("address" to it.device.address, "name" to it.scanRecord?.deviceName, "rssi" to it.rssi) }
        }
        onFinished.onResult(devices)
    }
}

/** Once the adapter is back on, every kept connection that lost its client connects again. */
class BluetoothStateReceiver(private val hub: SensorAlertHub, kind: Byte) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) != BluetoothAdapter.STATE_ON) return
        val adapter = hub.bluetoothAdapter() ?: return
        for (connection in hub.connections.values) runCatching { connection.ensureConnected(adapter) }
    }
}
