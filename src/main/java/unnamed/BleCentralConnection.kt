/*
 * Keeps one GATT client link to a single device address: it connects over LE, discovers services,
 * enables notifications on the notify characteristic, and only then marks itself connected and
 * reports that to native code. Notified bytes are passed on to native code, and outgoing writes go
 * through the same operation queue, optionally with a deadline measured from the request time and
 * a clock-sample callback. GATT callbacks are filtered by comparing against the current gatt
 * object or by asking the queue whether a matching operation is pending, so callbacks from a
 * replaced or dropped client are ignored. A lost link closes the old client and schedules a
 * reconnect attempt after one second, as long as this object is still the host's entry for the
 * address. close() ends this permanently.
 */
package unnamed

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executor
import tms.zipptork.ble.NativeBle

/** GATT client for one device; every GATT operation is queued through [gattSlot]. */
internal class BleCentralConnection(
    private val host: SensorAlertHub,
    private val deviceAddress: String,
) : BluetoothGattCallback() {
    /**
     * Also owns the current BluetoothGatt behind the gatt property; the callbacks below act only
     * when its pending or complete call confirms a matching operation.
     */
    private val gattSlot = GattOperationQueue()
    /**
     * Posted on the host handler by scheduleReconnect. Inside the lambda, this is the connection,
     * so it takes the same lock as the synchronized methods. It gives up once closed, once a
     * client exists, or when the host map points at another connection for this address. A missing
     * adapter, missing permission, radio off or a failed connect re-posts the task after
     * RECONNECT_DELAY_MS instead, so it keeps checking once a second until a connect succeeds.
     */
    private val reconnectTask = Runnable {
        synchronized(this) {
            if (closed || gatt != null) return@Runnable
            if (host.connections[deviceAddress] !== this) return@Runnable
            val adapter = host.bluetoothAdapter() ?: return@Runnable scheduleReconnect(RECONNECT_DELAY_MS)
            if (!BlePermissions.isGranted(host.context)) return@Runnable scheduleReconnect(RECONNECT_DELAY_MS)
            if (!BikeBleScanner.isRadioOn(adapter)) return@Runnable scheduleReconnect(RECONNECT_DELAY_MS)
            // Reconnects started here use autoConnect false, unlike ensureConnected. A connect
            // that fails is retried after RECONNECT_DELAY_MS as well.
            runCatching { connect(adapter, false) }.onFailure { scheduleReconnect(RECONNECT_DELAY_MS) }
        }
    }

    /**
     * Elapsed-realtime stamp taken when the notify subscription succeeded; write requests stamped
     * earlier than this are rejected.
     */
    private var connectedAtNanos: Long = 0L
    /**
     * True only from a successful subscription until notifyDisconnected; incoming bytes and writes
     * are refused while false.
     */
    private var connected = false
    /**
     * Set once by close and never cleared; it stops reconnects and makes ensureConnected return
     * false.
     */
    private var closed = false

    private var gatt: BluetoothGatt?
        get() = gattSlot.gatt
        set(value) { gattSlot.gatt = value }

    @Synchronized
    fun close() {
        // Set first, so a reconnect task or scheduleReconnect that runs after this finds closed
        // and does nothing.
        closed = true
        host.handler.removeCallbacks(reconnectTask)
        // The field is cleared before disconnecting, so callbacks from this disconnect fail the
        // identity check and do not reach onGattLost's reconnect.
        val gatt = gatt.also { gatt = null }
        if (gatt != null) {
            runCatching { gatt.disconnect() }.onFailure { Log.w(TAG, "disconnect failed", it) }
            runCatching { gatt.close() }.onFailure { Log.w(TAG, "close failed", it) }
        }
        notifyDisconnected()
        // The two-argument remove drops the entry only if it still maps to this instance, which
        // leaves a newer connection for the same address in place.
        host.connections.remove(deviceAddress, this)
    }

    @Synchronized
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Callbacks from a client that was closed or replaced are ignored.
        if (this.gatt != gatt) return
        if (status == BluetoothGatt.GATT_SUCCESS &&
            newState == BluetoothProfile.STATE_CONNECTED
        ) {
            // A repeated connected callback must not start a second discovery while discovery or
            // subscription is pending or the link is already up.
            if (connected || gattSlot.pending(gatt, GattOperation.DISCOVER) ||
                gattSlot.pending(gatt, GattOperation.SUBSCRIBE)
            ) {
                return
            }
            gattSlot.enqueue(
                GattOperation.DISCOVER,
                { success -> if (!success) onGattLost(gatt) },
            ) { gatt.discoverServices() }
            return
        }
        // Successful transitional states, such as connecting or disconnecting, are ignored. Any
        // failure status, or a successful disconnected state, drops the link.
        if (newState != BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            return
        }
        onGattLost(gatt)
    }

    @Suppress("DEPRECATION")
    @Synchronized
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Acts only while discovery is the queue's pending operation for this gatt.
        if (!gattSlot.pending(gatt, GattOperation.DISCOVER)) return
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.w(TAG, "service discovery on $deviceAddress failed (status=$status); reconnecting")
            // Disconnects before onGattLost closes the client; the reconnect that follows repeats
            // discovery on a fresh link.
            runCatching { gatt.disconnect() }.onFailure { Log.w(TAG, "disconnect failed", it) }
            onGattLost(gatt)
            return
        }
        val characteristic = gatt.getService(BleUuids.SERVICE_UUID)
            ?.getCharacteristic(BleUuids.NOTIFY_CHARACTERISTIC_UUID)
        val descriptor = characteristic?.getDescriptor(BleUuids.CCCD_UUID)
        // A device that lacks the service, the notify characteristic or its CCCD, or where
        // enabling notifications locally fails, is closed for good and not retried.
        if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            Log.e(TAG, "TTEBT service missing on $deviceAddress (status=$status)")
            close()
            return
        }
        gattSlot.enqueue(
            GattOperation.SUBSCRIBE,
            { success -> if (!success) onGattLost(gatt) },
        ) {
            // From API 33 the value is passed as an argument and a status code is returned.
            // Earlier versions set the descriptor value and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(
                    descriptor,
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                ) == BluetoothStatusCodes.SUCCESS
            } else {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }
        // Discovery is done; the subscription write is now the pending operation.
        gattSlot.complete(gatt, GattOperation.DISCOVER, true)
    }

    @Synchronized
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        // Only the CCCD of the notify characteristic completes the subscription; other descriptor
        // writes are ignored.
        if (descriptor.uuid != BleUuids.CCCD_UUID ||
            descriptor.characteristic.uuid != BleUuids.NOTIFY_CHARACTERISTIC_UUID
        ) {
            return
        }
        val success = status == BluetoothGatt.GATT_SUCCESS
        // A false result means no matching subscription was pending, so the callback is stale.
        if (!gattSlot.complete(gatt, GattOperation.SUBSCRIBE, success)) return
        if (!success) return
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        synchronized(this) {
            // The link may have been closed or replaced while the subscription was in flight.
            if (closed || this.gatt != gatt) return
            connected = true
            connectedAtNanos = SystemClock.elapsedRealtimeNanos()
            reportConnectionState(true)
        }
    }

    /**
     * From API 33 the platform calls this overload and passes the notified value directly.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) = onBytesReceived(gatt, characteristic, value)

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // From API 33 on, notifications arrive through the overload that carries the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
        // Before API 33 the value is read from the characteristic, and a null value is dropped.
        val value = characteristic.value ?: return
        onBytesReceived(gatt, characteristic, value)
    }

    @Synchronized
    private fun onBytesReceived(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // Bytes are forwarded only after the subscription succeeded, only for the notify
        // characteristic, only when non-empty and only from the current client.
        if (!connected) return
        if (characteristic.uuid != BleUuids.NOTIFY_CHARACTERISTIC_UUID) return
        if (value.isEmpty() || this.gatt != gatt) return
        logBytes("rx", value)
        // Native failures are logged, so an exception does not propagate out of the GATT callback.
        runCatching { NativeBle.nativePushBleBytes(deviceAddress, value) }
            .onFailure { Log.e(TAG, "native BLE push failed", it) }
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun write(
        bytes: ByteArray,
        requestedAtElapsedNanos: Long,
        callback: TmsNativeBle.DeviceWriteCallback?,
    ) {
        // Errors are thrown as IllegalStateException with a code string. The same
        // BLE_NOT_CONNECTED code covers both a link that is down and a closed connection.
        if (!connected || closed) throw IllegalStateException("BLE_NOT_CONNECTED")
        val gatt = gatt ?: throw IllegalStateException("BLE_NOT_CONNECTED")
        val service = gatt.getService(BleUuids.SERVICE_UUID)
        val characteristic = service?.getCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID)
            ?: throw IllegalStateException("BLE_WRITE_CHARACTERISTIC_MISSING")
        // Without a callback the write is queued with no completion handler, no deadline and no
        // timestamp check, and it uses the characteristic's current write type.
        if (callback == null) {
            gattSlot.enqueue(GattOperation.WRITE, null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(characteristic, bytes, characteristic.writeType) ==
                        BluetoothStatusCodes.SUCCESS
                } else {
                    characteristic.value = bytes
                    gatt.writeCharacteristic(characteristic)
                }
            }
            // Logged as soon as the write is queued, not when it completes.
            logBytes("tx", bytes)
            return
        }

        val nowNanos = SystemClock.elapsedRealtimeNanos()
        // A request stamped before this link came up, or in the future, does not belong to it.
        if (connectedAtNanos > requestedAtElapsedNanos || requestedAtElapsedNanos > nowNanos) {
            throw IllegalStateException("BLE_NOT_CONNECTED")
        }
        // Example: a request made 1.2 s ago gives elapsedNanos 1_200_000_000, which leaves 1.8 s
        // of the 3 s budget. A request 3 s old or older fails with BLE_WRITE_TIMEOUT.
        val elapsedNanos = nowNanos - requestedAtElapsedNanos
        if (WRITE_TIMEOUT_NANOS - elapsedNanos <= 0L) {
            throw IllegalStateException("BLE_WRITE_TIMEOUT")
        }
        // Acknowledged writes are preferred: a characteristic that offers both PROPERTY_WRITE and
        // PROPERTY_WRITE_NO_RESPONSE gets WRITE_TYPE_DEFAULT.
        val writeType = when {
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ->
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 ->
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else -> throw IllegalStateException("BLE_WRITE_CHARACTERISTIC_MISSING")
        }
        // Shared by the timeout and the completion lambda, so at most one of them acts; whichever
        // runs second sees true and returns.
        var acknowledged = false
        // The timeout never calls the callback. The disconnect it triggers reaches
        // onConnectionStateChange and then onGattLost, which closes the client and schedules a
        // reconnect.
        val timeout = Runnable {
            synchronized(this) {
                if (acknowledged) return@Runnable
                acknowledged = true
                // Break the link rather than leave the write slot waiting on a callback that never comes.
                runCatching { gatt.disconnect() }
            }
        }
        // The deadline runs from the request time; the remaining delay is rounded up to whole milliseconds.
        if (!host.handler.postDelayed(
                timeout,
                (WRITE_TIMEOUT_NANOS + NANOS_PER_MILLI - 1L - elapsedNanos) / NANOS_PER_MILLI,
            )
        ) {
            // Example for the delay: with elapsedNanos 1_200_500_000, (3_000_000_000 + 999_999 -
            // 1_200_500_000) / 1_000_000 = 1800 ms, which rounds 1799.5 ms up. A failed post
            // throws before anything is queued.
            throw IllegalStateException("BLE_WRITE_FAILED")
        }
        gattSlot.enqueue(
            GattOperation.WRITE,
            { success ->
                if (!acknowledged) {
                    // Cancels the pending timeout and reports the request time, the completion
                    // time and the result to the caller once.
                    acknowledged = true
                    host.handler.removeCallbacks(timeout)
                    callback.onPlatformClockSample(
                        requestedAtElapsedNanos,
                        SystemClock.elapsedRealtimeNanos(),
                        success,
                    )
                }
            },
        ) {
            // The checks from above are repeated when the queued block runs, because by then the
            // link may have been lost, replaced or re-established. A re-established link shows up
            // as a connectedAtNanos later than the request.
            synchronized(this) {
                if (!connected || closed || this.gatt !== gatt ||
                    connectedAtNanos > requestedAtElapsedNanos ||
                    requestedAtElapsedNanos > SystemClock.elapsedRealtimeNanos()
                ) {
                    false
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeCharacteristic(characteristic, bytes, writeType) ==
                        BluetoothStatusCodes.SUCCESS
                } else {
                    // Before API 33 the write type and value are stored on the characteristic
                    // object and then written.
                    characteristic.writeType = writeType
                    characteristic.value = bytes
                    gatt.writeCharacteristic(characteristic)
                }
            }
        }
    }

    @Synchronized
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // Writes to other characteristics do not complete the queue's WRITE operation.
        if (characteristic.uuid != BleUuids.WRITE_CHARACTERISTIC_UUID) return
        val success = status == BluetoothGatt.GATT_SUCCESS
        // A false result from complete means no matching write was pending, so the callback is
        // ignored.
        if (!gattSlot.complete(gatt, GattOperation.WRITE, success)) return
        if (!success) Log.w(TAG, "write to $deviceAddress failed: $status")
    }

    @Synchronized
    private fun onGattLost(gatt: BluetoothGatt) {
        // Stale clients are ignored, so a second loss callback for the same link does nothing once
        // the field is cleared.
        if (this.gatt != gatt) return
        this.gatt = null
        runCatching { gatt.close() }.onFailure { Log.w(TAG, "close failed", it) }
        notifyDisconnected()
        // Does nothing after close or once another connection owns the address.
        scheduleReconnect(RECONNECT_DELAY_MS)
    }

    @Synchronized
    private fun notifyDisconnected() {
        // Reports only a true-to-false transition, so a loss followed by close sends a single
        // report.
        if (!connected) return
        connected = false
        reportConnectionState(false)
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun connect(adapter: BluetoothAdapter, autoConnect: Boolean) {
        val device = adapter.getRemoteDevice(deviceAddress)
        val gatt = device.connectGatt(host.context, autoConnect, this, BluetoothDevice.TRANSPORT_LE)
        // Throws rather than leave gatt null, so the caller learns that no attempt was started.
        if (gatt == null) throw IllegalStateException("BLE_CONNECT_FAILED")
        this.gatt = gatt
    }

    @Synchronized
    fun ensureConnected(adapter: BluetoothAdapter): Boolean {
        // Returns false only after close. Otherwise it returns true, even when a connection
        // attempt was only just started.
        if (closed) return false
        // Uses autoConnect true, unlike the reconnect task.
        if (gatt == null) connect(adapter, true)
        return true
    }

    @Synchronized
    private fun scheduleReconnect(delayMs: Long) {
        // The identity check keeps a replaced connection from scheduling reconnects for an address
        // it no longer owns.
        if (closed || host.connections[deviceAddress] !== this) return
        // Removing first keeps at most one reconnect task pending.
        host.handler.removeCallbacks(reconnectTask)
        host.handler.postDelayed(reconnectTask, delayMs)
    }

    /**
     * Native failures are logged, and let { } turns the Result into Unit.
     */
    private fun reportConnectionState(connectedState: Boolean) = runCatching {
        NativeBle.nativeBleConnectionChanged(deviceAddress, connectedState)
    }.onFailure { Log.e(TAG, "native BLE connection report failed", it) }.let { }

    private fun logBytes(prefix: String, bytes: ByteArray) {
        // Formatting is skipped unless DEBUG logging is enabled for TAG.
        if (!Log.isLoggable(TAG, Log.DEBUG)) return
        // Each byte becomes two lowercase hex digits with no separator; for example, bytes 0x0A
        // and 0xFF give 0aff.
        Log.d(
            TAG,
            "$prefix $deviceAddress ${bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }}",
        )
    }

    private companion object {
        const val TAG = "TmsBleCentral"
        /**
         * Retry interval used both after a lost link and while the reconnect task waits for
         * adapter, permission, radio or a connect that succeeds.
         */
        const val RECONNECT_DELAY_MS = 1000L
        /**
         * A three-second budget from the request time to write completion, enforced by the posted
         * timeout.
         */
        const val WRITE_TIMEOUT_NANOS = 3_000_000_000L
        /**
         * Used to convert the remaining nanoseconds to milliseconds, rounding up.
         */
        const val NANOS_PER_MILLI = 1_000_000L
    }
}
