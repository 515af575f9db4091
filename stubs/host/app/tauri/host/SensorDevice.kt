/*
 * Stand-in for the Bluetooth LE sensor (a device, not rebuilt), played through Robolectric's
 * Bluetooth shadows: the adapter is on, the sensor advertises under ADDRESS, accepts a GATT
 * connection whose service has the notify characteristic (with its CCCD) and the write
 * characteristic, acknowledges each write, keeping its bytes, and sends notification bytes.
 */
package app.tauri.host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import unnamed.BleUuids

object SensorDevice {
    const val ADDRESS = "C0:FF:EE:00:00:01"
    private const val NAME = "Sensor"

    /** The last bytes the sensor received. */
    val lastWritten: ByteArray? get() = gatt?.let { shadowOf(it).latestWrittenBytes }
    private var gatt: BluetoothGatt? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    fun install(context: Context) {
        gatt = null
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        // Advertising data: flags (LE general discoverable, no BR/EDR), then the complete local name.
        val advertisement = byteArrayOf(2, 0x01, 0x06, (NAME.length + 1).toByte(), 0x09) + NAME.toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement), -48, 0L)
        )
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val notify = BluetoothGattCharacteristic(
                BleUuids.NOTIFY_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
            )
            notify.addDescriptor(BluetoothGattDescriptor(BleUuids.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            val write = BluetoothGattCharacteristic(
                BleUuids.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            service.addCharacteristic(notify)
            service.addCharacteristic(write)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(notify)
            this.gatt = gatt
            notifyCharacteristic = notify
            // The link comes up a moment later, as a radio's would.
            Handler(Looper.getMainLooper()).post { gatt.connect() }
        }
    }

    /** Sends [bytes] on the notify characteristic to the connected client. */
    fun notify(bytes: ByteArray) {
        val gatt = gatt ?: return
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, notifyCharacteristic!!, bytes)
    }
}
