package eg.aroma.smartcontrol

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A stand-in for a diffuser board, not the board: it lives under Robolectric's Bluetooth shadows,
 * advertises, offers one GATT service with a CCCD on its notifying characteristic, connects when
 * connectGatt is called and answers each write with notifications through the app's own callback.
 * The notifying characteristic is readable and, as on a board, a read gives the last value notified
 * on it (kept apart, as the shadow's write overwrites the value of a characteristic that also writes).
 * What it answers comes from the state that earlier writes left; each family's subclass keeps it.
 */
abstract class DiffuserStandIn(
    val address: String, private val name: String, private val manufacturerId: Int?, private val manufacturerData: ByteArray,
    private val service: String, private val notify: String, private val write: String,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val connections = mutableListOf<BluetoothGatt>()
    /** Every write the board received, in order. */
    val writes = mutableListOf<ByteArray>()
    val device = adapter().getRemoteDevice(address)

    init {
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** Puts this board's advertisement where the next scan finds it. */
    fun advertise(rssi: Int) {
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        var record = byteArrayOf(2, 1, 6, (nameBytes.size + 1).toByte(), 9) + nameBytes
        manufacturerId?.let { id ->
            record += byteArrayOf((manufacturerData.size + 3).toByte(), 0xFF.toByte(), id.toByte(), (id shr 8).toByte()) + manufacturerData
        }
        shadowOf(adapter().bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0))
    }

    /** The board drops the link it is serving now. */
    fun drop() {
        connections.last { shadowOf(it).isConnected }.let { shadowOf(it).notifyDisconnection(address) }
    }

    protected open fun connected() = Unit
    /** As on a phone, read, write and notification callbacks come on a Bluetooth binder thread, not the UI thread. */
    private fun binder(callback: () -> Unit) = thread { callback() }.join()
    protected abstract fun answer(written: ByteArray): List<ByteArray>

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val gattService = BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val writeProperties = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        var notified = byteArrayOf()
        val notifying = BluetoothGattCharacteristic(
            UUID.fromString(notify),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ or if (notify == write) writeProperties else 0,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply { addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE)); value = notified }
        gattService.addCharacteristic(notifying)
        if (notify != write) gattService.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString(write), writeProperties, BluetoothGattCharacteristic.PERMISSION_WRITE))
        shadow.addDiscoverableService(gattService)
        shadow.allowCharacteristicNotification(notifying)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
                binder { app.onCharacteristicRead(gatt, characteristic, notified, status) }
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                binder { app.onCharacteristicWrite(gatt, characteristic, status) }
                if (!characteristic.uuid.toString().equals(write, true)) return
                val written = characteristic.value.copyOf()
                writes += written
                answer(written).forEach { reply -> handler.post { if (shadowOf(gatt).isConnected) { notified = reply; binder { app.onCharacteristicChanged(gatt, notifying, reply) } } } }
            }
        })
        connections += gatt
        connected()
        gatt.connect()
    }

    companion object {
        const val CCCD = "00002902-0000-1000-8000-00805f9b34fb"

        fun adapter(): BluetoothAdapter =
            (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

        /** Bluetooth on, its permissions granted and the boards advertising, strongest first. */
        fun inRange(vararg boards: DiffuserStandIn) {
            shadowOf(adapter()).setEnabled(true)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            )
            boards.forEachIndexed { index, board -> board.advertise(-50 - 10 * index) }
        }

        fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    }
}
