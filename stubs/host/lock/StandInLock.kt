// Stand-in for the Bluetooth LE door lock (a device, not rebuilt), on Robolectric's Bluetooth
// shadows. It advertises a name and an address, with or without the lock service; when the app
// connects it accepts the link and offers the lock service (write fff6, notify fff7 with its
// notification descriptor), or another service only; it records each frame the app writes,
// notifies the reply frames it is given, and can drop the link, fail a write and be busy.
package lock

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class StandInLock(
    private val adapter: BluetoothAdapter,
    private val name: String,
    val address: String,
    private val hasLockService: Boolean,
) {
    companion object {
        val SERVICE: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        val BATTERY_SERVICE: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    }

    /** Frames the app has written to the lock, oldest first. */
    val frames = mutableListOf<ByteArray>()
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private val notifyCharacteristic = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private var failNextWrite = false

    val isLinked get() = gatt?.let { shadowOf(it).isConnected } == true

    init {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    /** One advertisement, seen by every scan that is running. */
    fun advertise() {
        val nameBytes = name.toByteArray()
        var record = byteArrayOf(2, 0x01, 0x06, (nameBytes.size + 1).toByte(), 0x09) + nameBytes
        if (hasLockService) record += byteArrayOf(3, 0x03, 0xF0.toByte(), 0xFF.toByte())
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun accept(newGatt: BluetoothGatt) {
        val shadow = shadowOf(newGatt)
        val callback = shadow.gattCallback
        gatt = newGatt
        appCallback = callback
        val service = if (hasLockService) {
            BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                notifyCharacteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                addCharacteristic(notifyCharacteristic)
            }
        } else {
            BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        }
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notifyCharacteristic)
        // Each write the app makes reaches the lock through this callback: it records the frame
        // and reports the write's status to the app.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                callback.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = callback.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                callback.onDescriptorWrite(gatt, descriptor, status)

            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                frames += characteristic.value.copyOf()
                val failed = failNextWrite
                failNextWrite = false
                callback.onCharacteristicWrite(gatt, characteristic, if (failed) BluetoothGatt.GATT_FAILURE else status)
            }
        })
        shadow.notifyConnection(address)
    }

    /** The lock answers with [frame] on its notify characteristic. */
    @Suppress("DEPRECATION")
    fun reply(frame: ByteArray) {
        notifyCharacteristic.value = frame
        appCallback!!.onCharacteristicChanged(gatt!!, notifyCharacteristic, frame)
    }

    /** The lock drops the link, as when it goes out of range. */
    fun drop() = shadowOf(gatt!!).notifyDisconnection(address)

    /** The next frame the app writes is reported as failed. */
    fun failNextWrite() {
        failNextWrite = true
    }

    /** While busy, the link refuses the app's writes, as Android does while a write is pending. */
    fun busy(on: Boolean) = shadowOf(gatt!!).setWriteCharacteristicResult(
        if (on) BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY else BluetoothStatusCodes.SUCCESS
    )
}
