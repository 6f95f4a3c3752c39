/*
 * Runs the Bluetooth LE side of the app for one device connection at a time, plus short background
 * probes of other devices. Scan results are merged into per-address advertisement evidence. That
 * evidence either marks a device as a candidate or sends it to a probe, which opens a brief GATT
 * connection just to ask FamilyRouter whether the device is supported. A real connection moves
 * through service discovery (AK devices negotiate an MTU first), notification setup, a
 * family-specific login and readback, and then serialised family writes. Nearly all GATT callbacks
 * hop onto the main-looper handler so that state is changed on one thread. The scanGeneration and
 * connectionGeneration counters make delayed tasks from an older scan or session do nothing.
 */
package eg.aroma.smartcontrol

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.Calendar
import java.util.UUID

/**
 * No runtime permission checks are made in this class; the scan, connect, read, write and
 * descriptor paths catch SecurityException and log it or return false instead.
 */
@SuppressLint("MissingPermission")
class BleController(
    private val context: Context,
    private val events: Events
) {
    /**
     * Reports from the controller to its owner. The status and phase changes are mostly raised
     * from handler tasks on the main thread. notification, writeResult and some log calls are
     * raised directly inside GATT callbacks, on whatever thread the stack uses.
     */
    interface Events {
        fun advertisedCandidate(address: String)
        fun probeResult(address: String, supported: Boolean)
        fun familySelected(address: String, selection: FamilySelection)
        fun familyReadback(address: String, readback: DeviceReadback)
        fun compatibility(address: String, supported: Boolean, reason: String)
        fun device(name: String, address: String, rssi: Int)
        fun status(value: String); fun log(message: String); fun ready(address: String)
        fun characteristic(service: String, characteristic: String, properties: Int)
        fun notification(characteristic: String, value: ByteArray); fun writeResult(characteristic: String, status: Int)
    }

    /**
     * adapter is a getter, so the system service is looked up on every access and may be null on
     * hardware without Bluetooth.
     */
    private val handler = Handler(Looper.getMainLooper()); private val adapter: BluetoothAdapter? get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Per-device flags are stored here under the upper-cased address with the prefixes
     * ak_advertised_, ak_heartbeat_ and validated_family_, so they survive across scans and app
     * restarts.
     */
    private val preferences = context.getSharedPreferences("aroma", Context.MODE_PRIVATE)
    private var gatt: BluetoothGatt? = null; private var targetAddress: String? = null; private var intentionalDisconnect = false; @Volatile private var scanning = false; private var reconnectCount = 0
    /**
     * protocolCompatible comes from FamilyRouter at discovery. protocolConfirmed is set only by an
     * AK or GW login result or by markProtocolConfirmed for Best Core. Both gate writes.
     */
    private var connectedAddress: String? = null; private var notificationsReady = false; private var protocolCompatible = false; private var protocolConfirmed = false; private var compatibilityReason = "Services not inspected"
    /**
     * AK session state. akWriteQueue holds byte arrays paired with a flag that redacts the log
     * entry. Incrementing akWriteSerial makes any pending write timeout stale. akLoginPacket keeps
     * a copy of the login frame until the reply arrives, because a 3.0 continuation is built from
     * it.
     */
    private val scanUpdates = ScanUpdateGate(); private var scanGeneration = 0; private var connectionGeneration = 0; private var selectedFamily = BleFamily.UNKNOWN; private var akLoginPending = false; private var akAuthenticated = false; private var akReplyRequired = false; private var akRevision: AkFamilyAdapter.Revision? = null; private var akReadSlot = 0; private var akHeartbeatEnabled = false; private var akMtuPending = false; private var akMtuReady = false; private var akMtuBeforeDiscovery = false; private var akCustomSupported = false; private var akObservedPower: AkFamilyAdapter.PowerFlags? = null; private val akObservedSchedules = mutableMapOf<Int, AkFamilyAdapter.AkSchedule>(); private var akLoginPacket: ByteArray? = null; private var akContinuationSent = false; private val akWriteQueue = ArrayDeque<Pair<ByteArray, Boolean>>(); private var akWriteInFlight = false; private var akWriteSerial = 0
    /**
     * GW session state, mirroring the AK fields. The gwObserved* values are merged from readbacks
     * and are the base for every read-modify-write schedule command.
     */
    private var gwAuthenticated = false; private var gwObservedOrdinary: GwFamilyAdapter.OrdinaryState? = null; private var gwObservedPower: Boolean? = null; private var gwObservedGear: GwFamilyAdapter.SharedGear? = null; private var gwObservedGradeCount: Int? = null; private var gwLoginPending = false; private var gwInitialized = false; private var gwSettingsReady = false; private val gwWriteQueue = ArrayDeque<Pair<ByteArray, Boolean>>(); private var gwWriteInFlight = false; private var gwWriteSerial = 0
    private var phase = BleSessionPhase.DISCONNECTED
    /**
     * Evidence is merged across scan results per address and is not removed anywhere in this
     * class, so it outlives a scan and is reused at connect and probe time.
     */
    private val advertisements = mutableMapOf<String, AdvertisementEvidence>()
    /**
     * Built during discovery and drained one descriptor write at a time from onDescriptorWrite.
     * cccd is the standard Client Characteristic Configuration descriptor (0x2902).
     */
    private val notificationQueue = mutableListOf<BluetoothGattCharacteristic>(); private val cccd: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * probedAddresses keeps an address from being probed twice until cancelProbes clears it.
     * activeProbes maps each address to its live probe connection; startNextProbe keeps at most
     * two entries.
     */
    private val probeQueue = ArrayDeque<BluetoothDevice>(); private val probedAddresses = mutableSetOf<String>(); private val activeProbes = mutableMapOf<String, BluetoothGatt>()
    /**
     * Logs only real changes, so repeated calls with the same phase stay silent.
     */
    private fun transition(next: BleSessionPhase) { if (phase != next) { phase = next; events.log("BLE phase ${next.name}") } }
    fun sessionPhase() = phase

    /**
     * Zeroes the stored login bytes before dropping the reference. It also re-arms the
     * continuation flag, so the next login attempt can send its continuation again.
     */
    private fun clearAkLoginPacket() {
        akLoginPacket?.fill(0)
        akLoginPacket = null
        akContinuationSent = false
    }

    /**
     * The address comparison ignores case. A device that is already connected or being connected
     * is never probed, which avoids a second GATT connection to it.
     */
    private fun queueProbe(device: BluetoothDevice) {
        val address = device.address
        if (address.equals(connectedAddress, true) || address.equals(targetAddress, true)) return
        // Set.add returns false for an address seen before, so each address is queued at most once
        // per scan.
        if (probedAddresses.add(address)) { probeQueue.addLast(device); startNextProbe() }
    }

    /**
     * Fills free slots up to two concurrent probes. Each probe gets a 5-second timeout, which
     * finishes it as unsupported only if that same GATT object is still the registered one.
     */
    private fun startNextProbe() {
        while (activeProbes.size < 2 && probeQueue.isNotEmpty()) {
            val device = probeQueue.removeFirst()
            try {
                val probeGatt = device.connectGatt(context, false, probeCallback, BluetoothDevice.TRANSPORT_LE)
                activeProbes[device.address] = probeGatt
                handler.postDelayed({ if (activeProbes[device.address] == probeGatt) finishProbe(probeGatt, false) }, 5_000)
            } catch (_: Exception) {
                events.probeResult(device.address, false)
            }
        }
    }

    /**
     * May be reached from the timeout, the connection callback and the discovery callback. The
     * identity check lets only the first call report a result; later calls return. Finishing frees
     * a slot and pulls the next device from the queue.
     */
    private fun finishProbe(probeGatt: BluetoothGatt, supported: Boolean) {
        val address = probeGatt.device.address
        if (activeProbes[address] !== probeGatt) return
        activeProbes.remove(address)
        try { probeGatt.disconnect() } catch (_: Exception) {}
        probeGatt.close()
        events.probeResult(address, supported)
        startNextProbe()
    }

    /**
     * Closes every live probe without reporting a result for it. It also forgets probed addresses,
     * so the next scan can probe the same devices again.
     */
    fun cancelProbes() {
        probeQueue.clear()
        activeProbes.values.toList().forEach { probeGatt -> try { probeGatt.disconnect() } catch (_: Exception) {} ; probeGatt.close() }
        activeProbes.clear(); probedAddresses.clear()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results delivered after stopScan are dropped.
            if (!scanning) return
            // Uses the advertised name if present, then the cached device name, and otherwise the
            // placeholder that the merge below treats as "no name".
            val advertisedName = result.scanRecord?.deviceName ?: result.device.name ?: "BLE device"
            // The SparseArray keys are the manufacturer IDs. The values are copied in the next
            // statement so the stored evidence does not share arrays with the scan record.
            val advertisedIds = result.scanRecord?.manufacturerSpecificData?.let { data -> (0 until data.size()).map(data::keyAt).toSet() } ?: emptySet()
            val advertisedData = result.scanRecord?.manufacturerSpecificData?.let { data ->
                (0 until data.size()).associate { index -> data.keyAt(index) to data.valueAt(index).copyOf() }
            } ?: emptyMap()
            // Merges with earlier evidence. A placeholder name keeps the earlier real name, the ID
            // sets are unioned, and for repeated IDs the newer data wins. Example: a first result
            // named X with IDs {1} followed by a nameless result with {2} gives X with {1, 2}.
            val previous = advertisements[result.device.address]
            val evidence = AdvertisementEvidence(
                if (advertisedName == "BLE device") previous?.name ?: advertisedName else advertisedName,
                (previous?.manufacturerIds ?: emptySet()) + advertisedIds,
                (previous?.manufacturerData ?: emptyMap()) + advertisedData
            )
            advertisements[result.device.address] = evidence
            // The first time manufacturer ID 22_851 is seen for an address (as decided by
            // scanUpdates), the device is persisted as AK-advertised so later connections take the
            // MTU-first path.
            if (22_851 in evidence.manufacturerIds && scanUpdates.firstAkEvidence(result.device.address)) {
                preferences.edit().putBoolean("ak_advertised_${result.device.address.uppercase()}", true).apply()
            }
            // The first data byte of that manufacturer entry sets the stored heartbeat flag to
            // true only when it equals 2. Preferences are written only when scanUpdates reports a
            // change.
            advertisedData[22_851]?.firstOrNull()?.let { byte ->
                if (scanUpdates.heartbeatChanged(result.device.address, byte)) {
                    preferences.edit().putBoolean("ak_heartbeat_${result.device.address.uppercase()}", byte.toInt() == 2).apply()
                }
            }
            // elapsedRealtime is a monotonic clock, so scanUpdates throttling is not affected by
            // changes to the wall clock.
            if (scanUpdates.shouldDisplay(result.device.address, evidence.name, result.rssi, SystemClock.elapsedRealtime())) {
                events.device(evidence.name, result.device.address, result.rssi)
            }
            val services = result.scanRecord?.serviceUuids?.map { it.uuid.toString() } ?: emptyList()
            // Non-connectable devices still update evidence and the device list above, but they
            // never become candidates or probes.
            if (!result.isConnectable) return
            // A recognised manufacturer ID or family name makes the device a candidate, reported
            // once. Otherwise a device that DiscoveryRules allows is probed once. The probe is
            // posted so probe state is only touched on the handler thread.
            if (DiscoveryRules.selectableAdvertisement(evidence.manufacturerIds) || DiscoveryRules.selectableFamilyName(evidence.name)) {
                if (scanUpdates.firstCandidate(result.device.address)) events.advertisedCandidate(result.device.address)
            } else if (DiscoveryRules.shouldProbe(evidence.name, services, evidence.manufacturerIds) && scanUpdates.firstProbe(result.device.address)) {
                handler.post { queueProbe(result.device) }
            }
        }
        // Only the scanning flag is cleared. The 12-second timer from scan() still fires later,
        // but stopScan then returns early.
        override fun onScanFailed(errorCode: Int) { scanning = false; events.status("Scan failed: $errorCode"); events.log("SCAN failed $errorCode") }
    }

    private val probeCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(probeGatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // A connection that was already finished or cancelled is closed and ignored.
                if (activeProbes[probeGatt.device.address] !== probeGatt) { probeGatt.close(); return@post }
                // On connect the probe discovers services. If discovery cannot start, the probe
                // ends as unsupported; any disconnect or error status also ends it.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!probeGatt.discoverServices()) finishProbe(probeGatt, false)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) finishProbe(probeGatt, false)
            }
        }
        override fun onServicesDiscovered(probeGatt: BluetoothGatt, status: Int) {
            handler.post {
                if (activeProbes[probeGatt.device.address] !== probeGatt) return@post
                // Support is decided by the same FamilyRouter.select used for real connections.
                // When no advertisement was recorded, only the GATT device name serves as
                // evidence.
                val supported = if (status == BluetoothGatt.GATT_SUCCESS) {
                    (advertisements[probeGatt.device.address]
                        ?: AdvertisementEvidence(probeGatt.device.name.orEmpty(), emptySet()))
                        .let { FamilyRouter.select(it, endpoints(probeGatt)) }.valid
                } else false
                finishProbe(probeGatt, supported)
            }
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                // Callbacks from a GATT object that connect() or disconnect() has replaced are
                // closed and ignored.
                if (this@BleController.gatt !== gatt) { gatt.close(); return@post }
                events.log("GATT connection status=$status state=$newState")
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // A fresh link resets all per-session family state. The serial increments make
                    // any write timeout still pending from an earlier link stale.
                    connectedAddress = gatt.device.address; notificationsReady = false
                    selectedFamily = BleFamily.UNKNOWN
                    AdapterRegistry.gw.reset()
                    akLoginPending = false; akAuthenticated = false; akReplyRequired = false; akRevision = null; akReadSlot = 0; akHeartbeatEnabled = false; akMtuPending = false; akMtuReady = false; akMtuBeforeDiscovery = false; akCustomSupported = false; akObservedPower = null; akObservedSchedules.clear(); clearAkLoginPacket(); akWriteQueue.clear(); akWriteInFlight = false; akWriteSerial++
                    gwAuthenticated = false; gwObservedOrdinary = null; gwObservedPower = null; gwObservedGear = null; gwObservedGradeCount = null; gwLoginPending = false; gwInitialized = false; gwSettingsReady = false; gwWriteQueue.clear(); gwWriteInFlight = false; gwWriteSerial++
                    // Devices known or advertised as AK negotiate the MTU before service discovery.
                    val hasAkEvidence = advertisements[gatt.device.address]?.hint == BleFamily.AK ||
                        preferences.getBoolean("ak_advertised_${gatt.device.address.uppercase()}", false) ||
                        preferences.getString("validated_family_${gatt.device.address.uppercase()}", null) == ""
                    // Non-AK devices discover services at once. For AK evidence the MTU request
                    // goes first, and onMtuChanged starts discovery once it succeeds.
                    if (!hasAkEvidence) {
                        events.status("Connected; discovering services")
                        if (!gatt.discoverServices()) events.log("Service discovery could not start")
                    } else negotiateAkMtu(gatt, initialMtu = true)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    connectedAddress = null; notificationsReady = false
                    selectedFamily = BleFamily.UNKNOWN
                    akLoginPending = false; akAuthenticated = false; akReplyRequired = false; akRevision = null; akReadSlot = 0; akHeartbeatEnabled = false; akMtuPending = false; akMtuReady = false; akMtuBeforeDiscovery = false; akCustomSupported = false; akObservedPower = null; akObservedSchedules.clear(); clearAkLoginPacket(); akWriteQueue.clear(); akWriteInFlight = false; akWriteSerial++
                    gwAuthenticated = false; gwObservedOrdinary = null; gwObservedPower = null; gwObservedGear = null; gwObservedGradeCount = null; gwLoginPending = false; gwInitialized = false; gwSettingsReady = false; gwWriteQueue.clear(); gwWriteInFlight = false; gwWriteSerial++
                    AdapterRegistry.gw.reset()
                    if (this@BleController.gatt === gatt) this@BleController.gatt = null
                    // The GATT is closed here because this object no longer tracks it. A reconnect
                    // is scheduled only when the drop was not user-initiated and a target is still
                    // set.
                    gatt.close(); events.status("Disconnected"); transition(BleSessionPhase.DISCONNECTED)
                    if (!intentionalDisconnect && targetAddress != null) scheduleReconnect()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post {
                if (this@BleController.gatt !== gatt) return@post
                // A failed discovery leaves the link open with no family chosen and no
                // notifications, so every read and write gate stays closed.
                if (status != BluetoothGatt.GATT_SUCCESS) { events.status("GATT service discovery failed: $status"); events.log("Discovery failed $status"); return@post }
                val evidence = advertisements[gatt.device.address] ?: AdvertisementEvidence(gatt.device.name.orEmpty(), emptySet())
                // The family is chosen from the merged advertisement evidence together with the
                // discovered endpoints.
                val selection = FamilyRouter.select(evidence, endpoints(gatt))
                selectedFamily = selection.family
                transition(BleSessionPhase.SERVICES_DISCOVERED)
                protocolCompatible = selection.valid; compatibilityReason = selection.reason
                // Records a validated AK device. hasAkEvidence in onConnectionStateChange reads
                // this entry, so later connections negotiate the MTU before discovery.
                if (protocolCompatible && selection.family == BleFamily.AK) preferences.edit().putString("validated_family_${gatt.device.address.uppercase()}", "").apply()
                events.familySelected(gatt.device.address, selection); events.compatibility(gatt.device.address, protocolCompatible, compatibilityReason)
                events.status(if (protocolCompatible) "Connected; checking ${selectedFamily.name} protocol" else "Connected; unsupported or ambiguous GATT")
                // The queue is rebuilt on each discovery, so subscriptions from an earlier link
                // are not replayed.
                notificationQueue.clear()
                gatt.services.forEach { service ->
                    events.log("SERVICE ${service.uuid}")
                    service.characteristics.forEach { characteristic ->
                        events.characteristic(service.uuid.toString(), characteristic.uuid.toString(), characteristic.properties)
                        events.log("CHAR ${characteristic.uuid} properties=0x${characteristic.properties.toString(16)}")
                        // Only notify-capable characteristics that have a CCCD qualify. Best Core
                        // subscribes to all of them; other families subscribe only to the
                        // adapter's notifyUuid. A null adapter matches nothing.
                        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 && characteristic.getDescriptor(cccd) != null &&
                            (selectedFamily == BleFamily.BEST_CORE ||
                                characteristic.uuid.toString()
                                    .equals(AdapterRegistry.adapter(selectedFamily)?.notifyUuid, ignoreCase = true))
                        ) notificationQueue.add(characteristic)
                    }
                }
                // For an incompatible selection nothing is subscribed, so notificationsReady stays
                // false and the read and write gates stay shut.
                if (protocolCompatible) {
                    // An AK device without prior evidence negotiates the MTU only now, and
                    // onMtuChanged then starts notification setup instead of discovery.
                    if (selectedFamily == BleFamily.AK && !akMtuReady) negotiateAkMtu(gatt, initialMtu = false)
                    else enableNextNotification()
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post {
                // An MTU change that arrives after the timeout, or that was never requested, is
                // ignored.
                if (this@BleController.gatt !== gatt || !akMtuPending) return@post
                akMtuPending = false
                // A failed or too small MTU (below AK_MIN_MTU, 84) disconnects. Since the
                // disconnect is not intentional, the connection callback then schedules a
                // reconnect.
                if (status != BluetoothGatt.GATT_SUCCESS || mtu < AK_MIN_MTU) {
                    events.status("AK MTU unavailable ($mtu, status $status); full PCB readback is required")
                    transition(BleSessionPhase.FAILED)
                    gatt.disconnect()
                    return@post
                }
                akMtuReady = true
                events.log("$mtu")
                // akMtuBeforeDiscovery records which path asked for the MTU, and so whether
                // discovery or notification setup follows.
                if (akMtuBeforeDiscovery) {
                    akMtuBeforeDiscovery = false
                    events.status("Connected; discovering services")
                    if (!gatt.discoverServices()) {
                        events.status("AK service discovery could not start")
                        gatt.disconnect()
                    }
                } else enableNextNotification()
            }
        }

        @Deprecated("Legacy callback on Android 12 and earlier")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The SDK check limits this path to pre-33 devices; newer ones use the overload that
            // receives the value directly.
            if (Build.VERSION.SDK_INT < 33) logRead(characteristic.uuid.toString(), characteristic.value ?: byteArrayOf(), status)
        }
        // Not posted or identity-checked. logRead parses the value against the current connected
        // address, and the parser posts its own state changes.
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) = logRead(characteristic.uuid.toString(), value, status)

        // Runs on the callback thread. The listener receives a copy, while parsing posts its state
        // updates to the handler.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) { if (this@BleController.gatt !== gatt) return; events.log("NOTIFY ${characteristic.uuid}: ${ProtocolAdapter.hex(value)}"); events.notification(characteristic.uuid.toString(), value.copyOf()); parseFamilyNotification(gatt.device.address, characteristic.uuid.toString(), value) }
        @Deprecated("Legacy callback on Android 12 and earlier")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (Build.VERSION.SDK_INT < 33 && this@BleController.gatt === gatt) {
                val value = characteristic.value ?: byteArrayOf()
                events.log("NOTIFY ${characteristic.uuid}: ${ProtocolAdapter.hex(value)}")
                events.notification(characteristic.uuid.toString(), value.copyOf()); parseFamilyNotification(gatt.device.address, characteristic.uuid.toString(), value)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post {
                if (this@BleController.gatt !== gatt) return@post
                // Readiness is declared only when the CCCD of the family's notify characteristic
                // is written successfully. Other descriptors just continue the chain.
                if (descriptor.characteristic.uuid.toString().equals(AdapterRegistry.adapter(selectedFamily)?.notifyUuid, ignoreCase = true) && status == BluetoothGatt.GATT_SUCCESS) {
                    notificationsReady = true
                    transition(BleSessionPhase.NOTIFICATIONS_ENABLED)
                    events.ready(gatt.device.address)
                } else if (status != BluetoothGatt.GATT_SUCCESS) events.status("Notification setup failed: $status")
                // The next CCCD write is started only from this callback, keeping a single
                // descriptor operation in flight.
                events.log("${descriptor.characteristic.uuid} status=$status"); enableNextNotification()
            }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (this@BleController.gatt !== gatt) return
            events.log("GATT WRITE ${characteristic.uuid} status=$status")
            events.writeResult(characteristic.uuid.toString(), status)
            // Queue bookkeeping is posted to the handler. A failed AK write clears the queue and
            // abandons any login in progress. A successful write sends the next queued frame.
            if (selectedFamily == BleFamily.AK && characteristic.uuid.toString().equals(AdapterRegistry.ak.writeUuid, ignoreCase = true)) handler.post {
                akWriteInFlight = false
                if (status != BluetoothGatt.GATT_SUCCESS) { akWriteQueue.clear(); akLoginPending = false; clearAkLoginPacket(); events.status("AK GATT write failed: $status") } else drainAkWrites()
            }
            if (selectedFamily == BleFamily.GW && characteristic.uuid.toString().equals(AdapterRegistry.gw.writeUuid, ignoreCase = true)) handler.post {
                gwWriteInFlight = false
                if (status == BluetoothGatt.GATT_SUCCESS) drainGwWrites() else { gwWriteQueue.clear(); gwLoginPending = false; events.status("GW write failed: $status") }
            }
        }
    }

    /**
     * Successful reads enter the same parsing path as notifications, using the currently connected
     * address.
     */
    private fun logRead(uuid: String, value: ByteArray, status: Int) { events.log("READ $uuid status=$status: ${ProtocolAdapter.hex(value)}"); if (status == BluetoothGatt.GATT_SUCCESS) connectedAddress?.let { parseFamilyNotification(it, uuid, value) } }

    /**
     * Values from characteristics other than the family's notify UUID are ignored.
     */
    private fun parseFamilyNotification(address: String, uuid: String, value: ByteArray) {
        val adapter = AdapterRegistry.adapter(selectedFamily) ?: return
        if (!uuid.equals(adapter.notifyUuid, ignoreCase = true)) return
        // The acknowledgment task is posted before the parse task below. It therefore sees
        // akReplyRequired as set by an earlier packet, so a flag raised by this packet applies
        // from the next one.
        if (selectedFamily == BleFamily.AK) handler.post {
            if (!address.equals(connectedAddress, true) || !akAuthenticated || !akReplyRequired) return@post
            AdapterRegistry.ak.encodeReadbackAck(value)?.let { if (!writeFamilyDirect(BleFamily.AK, it)) events.status("AK readback acknowledgment could not start") }
        }
        adapter.parseNotification(value)?.let { result ->
            handler.post {
                if (!address.equals(connectedAddress, true)) return@post
                if (selectedFamily == BleFamily.AK) {
                    // The reply flag is set for revision 3.0 when byte 14 has its high bit set.
                    // Example: value[14] = 0xC0 gives 0xC0 and 0x80 = 0x80, so it is true; 0x7F
                    // gives false. Packets of 14 bytes or fewer clear it.
                    if (result.authenticated == true) akReplyRequired = result.revision == "3.0" && value.size > 14 && value[14].toInt() and 0x80 != 0
                    handleAkReadback(result)
                }
                // A GW login verdict is used only while a login is pending; later authenticated
                // fields do not change the outcome.
                if (selectedFamily == BleFamily.GW && result.authenticated != null && gwLoginPending) {
                    gwLoginPending = false; gwAuthenticated = result.authenticated; protocolConfirmed = result.authenticated; transition(if (result.authenticated) BleSessionPhase.VERSION_IDENTIFIED else BleSessionPhase.FAILED)
                    events.status(if (gwAuthenticated) "GW authenticated; reading PCB settings" else "GW authentication rejected")
                    // Only the first successful login requests settings. The same request is
                    // retried once after 4 s if settings are still missing, and a timeout status
                    // is shown at 10 s. Both timers do nothing after a reconnect or once settings
                    // arrive.
                    if (gwAuthenticated && !gwInitialized) {
                        gwInitialized = true; reconnectCount = 0
                        if (!writeFamilyDirect(BleFamily.GW, byteArrayOf(0x0C, 0x01, 0x00, 0x00))) {
                            events.status("GW post-login request failed")
                        }
                        val generation = connectionGeneration
                        handler.postDelayed({
                            if (generation == connectionGeneration && gwAuthenticated && !gwSettingsReady && selectedFamily == BleFamily.GW) {
                                events.status("GW settings incomplete; retrying read")
                                if (!writeFamilyDirect(BleFamily.GW, byteArrayOf(0x0C, 0x01, 0x00, 0x00))) {
                                    events.status("GW settings retry could not start")
                                }
                            }
                        }, 4_000L)
                        handler.postDelayed({
                            if (generation == connectionGeneration && gwAuthenticated && !gwSettingsReady && selectedFamily == BleFamily.GW) {
                                events.status("GW settings read timed out; retry available")
                            }
                        }, 10_000L)
                    }
                }
                if (selectedFamily == BleFamily.GW && gwAuthenticated) {
                    result.power?.let { gwObservedPower = it }
                    result.gwSharedGear?.let { gwObservedGear = it }
                    // The new ordinary state keeps a shared gear: its own, else the last observed
                    // gear, else the previous state's. A result that carries a gear then
                    // overwrites the gear in the ordinary state.
                    result.gwOrdinaryState?.let { ordinary -> gwObservedOrdinary = ordinary.copy(sharedGear = ordinary.sharedGear ?: gwObservedGear ?: gwObservedOrdinary?.sharedGear) }
                    result.gwSharedGear?.let { gwObservedOrdinary = gwObservedOrdinary?.copy(sharedGear = it) }
                    // The READY phase is entered once, when GwReadbackRules finds both power and
                    // ordinary state sufficient.
                    if (!gwSettingsReady && GwReadbackRules.hasControlState(gwObservedPower, gwObservedOrdinary)) {
                        gwSettingsReady = true; transition(BleSessionPhase.READY); events.status("Connected; GW PCB settings loaded")
                    }
                }
                if (selectedFamily == BleFamily.GW && gwAuthenticated) {
                    result.capabilities.gradeCount?.let { gwObservedGradeCount = it }
                }
                if (selectedFamily == BleFamily.GW && result.schedules.isNotEmpty() && gwAuthenticated) transition(BleSessionPhase.SCHEDULES_READ)
                // A result asking for a continuation is kept from the listener because the login
                // has not finished.
                if (result.detail != "AK 3.0 continuation required") events.familyReadback(address, result)
            }
        }
    }

    /**
     * For each characteristic the flags are: readable, writable by either write type, notifiable
     * only with a CCCD, and writable with an acknowledged write.
     */
    private fun endpoints(gatt: BluetoothGatt) = gatt.services.flatMap { service -> service.characteristics.map { GattEndpoint(service.uuid.toString(), it.uuid.toString(), it.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0, it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0, it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 && it.getDescriptor(cccd) != null, it.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) } }

    /**
     * Requests AK_REQUESTED_MTU (132). If the request cannot start, the link is dropped, which
     * leads to the reconnect path.
     */
    private fun negotiateAkMtu(gatt: BluetoothGatt, initialMtu: Boolean) {
        akMtuPending = true; akMtuBeforeDiscovery = initialMtu; events.status("Connected; negotiating AK data size")
        val started = try { gatt.requestMtu(AK_REQUESTED_MTU) } catch (_: SecurityException) { false }
        if (!started) {
            akMtuPending = false
            events.status("AK MTU request could not start; full PCB readback unavailable")
            transition(BleSessionPhase.FAILED)
            gatt.disconnect()
            return
        }
        val generation = connectionGeneration
        handler.postDelayed({
            // The 6-second timeout acts only on the same connection, on the same GATT object and
            // while the answer is still pending.
            if (generation == connectionGeneration && this.gatt === gatt && akMtuPending) {
                akMtuPending = false
                events.status("AK MTU response timed out; retrying connection")
                transition(BleSessionPhase.FAILED)
                gatt.disconnect()
            }
        }, 6_000L)
    }

    /**
     * Scans for 12 seconds. The captured generation keeps a timer from an earlier scan from
     * stopping a newer one.
     */
    fun scan() {
        try {
            if (adapter?.isEnabled != true) { events.status("Enable Bluetooth first"); return }
            // Each new scan cancels probes and resets the update gate, so devices can be shown,
            // selected and probed afresh.
            if (scanning) return; cancelProbes(); scanUpdates.reset(); scanning = true; val generation = ++scanGeneration
            transition(BleSessionPhase.SCANNING)
            events.status("Scanning (12 seconds)")
            // Null filters mean every advertiser is reported. With no scanner available, the flag
            // is reverted and the scan ends.
            adapter?.bluetoothLeScanner?.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build(),
                scanCallback
            ) ?: run { scanning = false; events.status("Scan unavailable; check Bluetooth"); return }
            handler.postDelayed({ if (generation == scanGeneration) stopScan() }, 12_000)
        } catch (error: SecurityException) {
            scanning = false
            // Bumping the generation turns the 12-second stop timer into a no-op.
            scanGeneration++
            events.log("SCAN permission: ${error.message}")
        }
    }
    /**
     * Does nothing when not scanning. It bumps the generation so the pending timer does nothing,
     * and reports Disconnected only when no connection is active or being made.
     */
    fun stopScan() { if (!scanning) return; scanning = false; scanGeneration++; try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: SecurityException) {}; events.log("SCAN stopped"); if (connectedAddress == null && targetAddress == null) events.status("Disconnected") }

    /**
     * Only retry calls keep reconnectCount, so backoff grows across automatic retries and resets
     * on a user-initiated connect.
     */
    fun connect(address: String, retry: Boolean = false) {
        try {
            stopScan(); cancelProbes(); val bluetooth = adapter ?: return
            if (!BluetoothAdapter.checkBluetoothAddress(address)) { events.log("Invalid address: $address"); return }
            if (!retry) reconnectCount = 0
            // The generation bump invalidates every timer from the previous connection: MTU,
            // login, write, GW settings, heartbeat and reconnect.
            targetAddress = address; transition(BleSessionPhase.CONNECTING); intentionalDisconnect = false; connectionGeneration++; connectedAddress = null; notificationsReady = false; protocolCompatible = false; protocolConfirmed = false
            // The old GATT is closed before the new connection, so its late callbacks fail the
            // identity checks.
            gatt?.disconnect(); gatt?.close(); events.status("Connecting to $address"); events.log("CONNECT $address")
            val remote = bluetooth.getRemoteDevice(address)
            gatt = remote.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (error: Exception) { events.status("Connection failed"); events.log("CONNECT error: ${error.message}"); scheduleReconnect() }
    }

    private fun scheduleReconnect() {
        // Example of the delay, 2 s shifted left by the attempt count: attempts 0 to 4 wait 2, 4,
        // 8, 16 and then 30 s, since 32 s is capped at 30. A sixth call gives up.
        if (reconnectCount >= 5) { events.status("Disconnected; tap Connect to retry"); return }
        val delay = (2_000L shl reconnectCount).coerceAtMost(30_000L); reconnectCount += 1; events.status("Reconnecting in ${delay / 1000}s (${reconnectCount}/5)")
        val generation = connectionGeneration; val address = targetAddress
        // The retry runs only if no newer connect or disconnect has happened and the target is
        // unchanged.
        handler.postDelayed({ if (!intentionalDisconnect && generation == connectionGeneration && targetAddress == address && address != null) connect(address, true) }, delay)
    }

    /**
     * gatt is set to null before the stack reports the drop, so the disconnect callback fails its
     * identity check and does no reset. The session state is therefore reset here instead.
     */
    fun disconnect() { connectionGeneration++; intentionalDisconnect = true; targetAddress = null; connectedAddress = null; notificationsReady = false; protocolCompatible = false; protocolConfirmed = false; selectedFamily = BleFamily.UNKNOWN; akLoginPending = false; akAuthenticated = false; akReplyRequired = false; akRevision = null; akReadSlot = 0; akHeartbeatEnabled = false; akMtuPending = false; akMtuReady = false; akMtuBeforeDiscovery = false; akObservedPower = null; akObservedSchedules.clear(); clearAkLoginPacket(); gwAuthenticated = false; gwObservedOrdinary = null; gwObservedPower = null; gwObservedGear = null; gwObservedGradeCount = null; gwLoginPending = false; gwInitialized = false; gwSettingsReady = false; gwWriteQueue.clear(); gwWriteInFlight = false; gwWriteSerial++; AdapterRegistry.gw.reset(); stopScan(); gatt?.disconnect(); gatt?.close(); gatt = null; events.status("Disconnected"); transition(BleSessionPhase.DISCONNECTED) }
    /**
     * Also removes every pending handler task, including timers and posted callbacks.
     */
    fun close() { disconnect(); cancelProbes(); handler.removeCallbacksAndMessages(null) }
    fun isConnectedTo(address: String) = gatt != null && connectedAddress.equals(address, true)
    /**
     * The readiness ladder runs: connected, then compatible with notifications enabled, then
     * authenticated (AK or GW) or confirmed (Best Core).
     */
    fun isReadyForRead(address: String) = isConnectedTo(address) && protocolCompatible && notificationsReady
    fun isReadyForControl(address: String) = selectedFamily == BleFamily.BEST_CORE && isReadyForRead(address) && protocolConfirmed
    fun isFamilyAuthenticated(address: String) = isReadyForRead(address) && when (selectedFamily) { BleFamily.AK -> akAuthenticated; BleFamily.GW -> gwAuthenticated; else -> false }
    fun family() = selectedFamily
    /**
     * Best Core only. It confirms once, moves to READY and resets the reconnect backoff.
     */
    fun markProtocolConfirmed(address: String) { if (selectedFamily == BleFamily.BEST_CORE && isReadyForRead(address) && !protocolConfirmed) { protocolConfirmed = true; transition(BleSessionPhase.READY); reconnectCount = 0; events.status("Connected; diffuser protocol confirmed") } }
    fun compatibilityStatus() = compatibilityReason

    /**
     * The write is queued before pending is set. The login frame is copied so a 3.0 continuation
     * can be built from it. After 8 s without a verdict the login fails with an explicitly
     * inconclusive status.
     */
    fun beginAkLogin(address: String, password: String): Boolean {
        if (selectedFamily != BleFamily.AK || !isReadyForRead(address) || akLoginPending || akAuthenticated) return false
        val packet = AdapterRegistry.ak.encodeLogin(password) ?: return false
        if (!writeFamilyDirect(BleFamily.AK, packet, sensitive = true)) return false
        // clearAkLoginPacket zeroes any earlier copy and re-arms the continuation flag for this
        // attempt.
        clearAkLoginPacket(); akLoginPacket = packet.copyOf(); akLoginPending = true; transition(BleSessionPhase.AUTHENTICATING); events.status("Connected; waiting for AK login response")
        val generation = connectionGeneration
        handler.postDelayed({
            if (generation == connectionGeneration && akLoginPending && !akAuthenticated) {
                akLoginPending = false
                clearAkLoginPacket()
                transition(BleSessionPhase.FAILED)
                events.status("AK login reply timed out; password was not proven wrong")
            }
        }, 8_000L)
        return true
    }

    /**
     * Same shape as the AK login, except that the packet is not retained because GW has no
     * continuation step.
     */
    fun beginGwLogin(address: String, password: String): Boolean {
        if (selectedFamily != BleFamily.GW || !isReadyForRead(address) || gwAuthenticated || gwLoginPending) return false
        val packet = AdapterRegistry.gw.encodeLogin(password) ?: return false
        if (!writeFamilyDirect(BleFamily.GW, packet, sensitive = true)) return false
        gwLoginPending = true; transition(BleSessionPhase.AUTHENTICATING); events.status("Connected; waiting for GW login response")
        val generation = connectionGeneration
        handler.postDelayed({
            if (generation == connectionGeneration && gwLoginPending && !gwAuthenticated) {
                gwLoginPending = false
                transition(BleSessionPhase.FAILED)
                events.status("GW login timed out; check password or device response")
            }
        }, 8_000L)
        return true
    }

    private fun handleAkReadback(result: DeviceReadback) {
        // Sends one continuation per login, built from the retained login frame. The temporary
        // packet is zeroed afterwards; the queue holds its own copy.
        if (akLoginPending && result.detail == "AK 3.0 continuation required") {
            if (akContinuationSent) return
            val packet = akLoginPacket?.let(AdapterRegistry.ak::encodeLoginContinuation)
            if (packet != null && writeFamilyDirect(BleFamily.AK, packet, sensitive = true)) {
                akContinuationSent = true
                events.status("AK version identified; waiting for final login reply")
            } else {
                akLoginPending = false; clearAkLoginPacket(); transition(BleSessionPhase.FAILED); events.status("AK login continuation could not be sent")
            }
            packet?.fill(0)
            return
        }
        // A verdict is used only while a login is pending. Confirmation needs both acceptance and
        // a known revision, "2.0" or "3.0".
        if (result.authenticated != null) {
            if (!akLoginPending) return
            akLoginPending = false; clearAkLoginPacket(); akAuthenticated = result.authenticated
            akRevision = when (result.revision) { "2.0" -> AkFamilyAdapter.Revision.V2; "3.0" -> AkFamilyAdapter.Revision.V3; else -> null }
            protocolConfirmed = result.authenticated && akRevision != null
            if (protocolConfirmed) {
                transition(BleSessionPhase.VERSION_IDENTIFIED)
                reconnectCount = 0
                events.status("Connected; AK authenticated (${result.revision})")
                val address = connectedAddress
                // A heartbeat is needed if the current advertisement or the persisted per-address
                // flag says so. It is started at most once per session.
                val required = address != null && (advertisements[address]?.akHeartbeatRequired == true ||
                    preferences.getBoolean("ak_heartbeat_${address.uppercase()}", false))
                if (!akHeartbeatEnabled && required) { akHeartbeatEnabled = true; scheduleAkHeartbeat(connectionGeneration) }
                akRevision?.let { revision -> if (!writeFamilyDirect(BleFamily.AK, AdapterRegistry.ak.encodeClock(Calendar.getInstance(), revision))) events.status("AK clock request could not start") }
                // For revision 2.0, schedule slots 1 to 5 are read one at a time, starting 100 ms
                // after the clock request.
                if (akRevision == AkFamilyAdapter.Revision.V2) handler.postDelayed({ requestNextAkSlot(1) }, 100L)
            } else { transition(BleSessionPhase.FAILED); events.status("AK PCB declined login; re-enter its device password") }
            return
        }
        if (akLoginPending && result.detail.contains("")) {
            akLoginPending = false; clearAkLoginPacket(); transition(BleSessionPhase.FAILED); events.status("AK 8F reply unrecognized; authentication is unconfirmed"); return
        }
        // The next slot is requested only when a reply's slot matches the one requested. Example:
        // a reply for slot 3 with akReadSlot 3 requests slot 4 after 100 ms. After slot 5, custom
        // limits are read if slot 1 advertised support; otherwise the session is READY.
        if (result.revision == "2.0" && akAuthenticated && result.schedules.size == 1) {
            val slot = result.schedules.single().slot
            if (slot == 1) akCustomSupported = result.capabilities.independentWorkPause
            if (slot == akReadSlot && slot < 5) handler.postDelayed({ requestNextAkSlot(slot + 1) }, 100L)
            else if (slot == 5 && akReadSlot == 5) {
                akReadSlot = 0; transition(BleSessionPhase.SCHEDULES_READ)
                if (akCustomSupported) handler.postDelayed({ AdapterRegistry.ak.encodeCustomLimitsRead(AkFamilyAdapter.Revision.V2)?.let { if (!writeFamilyDirect(BleFamily.AK, it)) events.status("AK custom-limit read request failed") } }, 100L) else transition(BleSessionPhase.READY)
            }
        }
        // For 3.0 the latest power flags and per-slot schedules are cached as the base for the
        // read-modify-write commands below.
        if (akAuthenticated && result.revision == "3.0") {
            result.akPowerFlags?.let { akObservedPower = it }
            result.akSchedule?.let { akObservedSchedules[it.slot] = it }
        }
        if (akAuthenticated && result.detail == "AK custom limits") transition(BleSessionPhase.READY)
        if (akAuthenticated && result.revision == "3.0" && result.schedules.isNotEmpty()) transition(BleSessionPhase.SCHEDULES_READ)
    }

    /**
     * Re-posts itself every 5 s and stops by itself after a reconnect, logout or family change,
     * because the guard then fails.
     */
    private fun scheduleAkHeartbeat(generation: Int) { handler.postDelayed({ if (generation == connectionGeneration && akAuthenticated && akHeartbeatEnabled && selectedFamily == BleFamily.AK) { writeFamilyDirect(BleFamily.AK, byteArrayOf(0x81.toByte())); scheduleAkHeartbeat(generation) } }, 5_000L) }
    /**
     * akReadSlot is recorded before the write so handleAkReadback can match the reply to the
     * request.
     */
    private fun requestNextAkSlot(slot: Int) { if (akAuthenticated && akRevision == AkFamilyAdapter.Revision.V2 && slot in 1..5) { val packet = AdapterRegistry.ak.encodeScheduleRead(AkFamilyAdapter.Revision.V2, slot) ?: return; akReadSlot = slot; if (!writeFamilyDirect(BleFamily.AK, packet)) events.status("AK schedule $slot read request failed") } }

    /**
     * Changes only the power bit of the last observed flags. Nothing is sent before flags have
     * been read back.
     */
    fun sendAkPower(address: String, on: Boolean): Boolean {
        if (!akWriteAllowed(address)) return false
        val current = akObservedPower ?: return false
        return writeFamilyDirect(BleFamily.AK, AdapterRegistry.ak.encodePower(current.copy(on = on)))
    }

    fun sendAkFan(address: String, on: Boolean): Boolean {
        if (!akWriteAllowed(address)) return false
        val current = akObservedPower ?: return false
        return writeFamilyDirect(BleFamily.AK, AdapterRegistry.ak.encodePower(current.copy(fan = on)))
    }

    fun sendAkAromaFan(address: String, on: Boolean): Boolean {
        if (!akWriteAllowed(address)) return false
        // Uses the first cached schedule whose aroma is 1. mutableMapOf keeps insertion order, so
        // that is the earliest slot read back.
        val current = akObservedSchedules.values.firstOrNull { it.aroma == 1 } ?: return false
        return AdapterRegistry.ak.encodeAromaFan(current.aroma, on, current.totalFog)
            ?.let { writeFamilyDirect(BleFamily.AK, it) } ?: false
    }

    /**
     * Goes through sendFamilyTest, so the frame is fragmented and refused while another GW command
     * is still being written.
     */
    fun sendGwPower(address: String, on: Boolean): Boolean =
        selectedFamily == BleFamily.GW && gwAuthenticated && isReadyForRead(address) &&
            sendFamilyTest(address, BleFamily.GW, AdapterRegistry.gw.encodePower(on))

    /**
     * The slot is 1-based. The whole observed task list is re-encoded with only that slot's
     * enabled flag changed.
     */
    fun sendGwScheduleEnabled(address: String, slot: Int, enabled: Boolean): Boolean {
        if (selectedFamily != BleFamily.GW || !gwAuthenticated || !isReadyForRead(address)) return false
        val current = gwObservedOrdinary ?: return false
        if (slot !in 1..current.tasks.size) return false
        val tasks = current.tasks.toMutableList()
        tasks[slot - 1] = tasks[slot - 1].copy(enabled = enabled)
        val frames = AdapterRegistry.gw.encodeOrdinaryTasks(current.copy(tasks = tasks)) ?: return false
        return sendFamilyTest(address, BleFamily.GW, frames)
    }

    fun sendGwSchedule(
        address: String,
        slot: Int,
        desired: GwFamilyAdapter.Task,
        sharedGear: GwFamilyAdapter.SharedGear? = null
    ): Boolean {
        // A grade count must have been observed, because validation checks against it.
        if (selectedFamily != BleFamily.GW || !gwAuthenticated || !isReadyForRead(address)) return false
        val current = gwObservedOrdinary ?: return false
        val gradeCount = gwObservedGradeCount ?: return false
        val observed = current.tasks.getOrNull(slot - 1) ?: return false
        // The spray channel of a slot stays fixed; the rest is validated before encoding.
        if (desired.spray != observed.spray ||
            GwScheduleRules.validate(desired, sharedGear ?: current.sharedGear, gradeCount) != null
        ) return false
        val tasks = current.tasks.toMutableList()
        tasks[slot - 1] = desired
        val frames = AdapterRegistry.gw.encodeOrdinaryTasks(
            current.copy(
                tasks = tasks,
                sharedGear = sharedGear ?: current.sharedGear
            )
        )
            ?: return false
        return sendFamilyTest(address, BleFamily.GW, frames)
    }

    /**
     * Requires one task per observed slot. A changed task must keep its spray channel, may be
     * enabled only with at least one weekday, and must pass validation when it has weekdays.
     * Unchanged tasks skip validation, so a stored task is never rejected by the rules alone.
     */
    fun sendGwTaskBatch(
        address: String,
        desired: List<GwFamilyAdapter.Task>,
        sharedGear: GwFamilyAdapter.SharedGear? = null
    ): Boolean {
        if (selectedFamily != BleFamily.GW || !gwAuthenticated || !isReadyForRead(address)) return false
        val current = gwObservedOrdinary ?: return false
        val gradeCount = gwObservedGradeCount ?: return false
        if (desired.size != current.tasks.size) return false
        val nextGear = sharedGear ?: current.sharedGear
        for (index in desired.indices) {
            val task = desired[index]
            if (task.spray != current.tasks[index].spray ||
                (task.weekdayMask == 0 && task.enabled) ||
                (task != current.tasks[index] &&
                    task.weekdayMask != 0 &&
                    GwScheduleRules.validate(task, nextGear, gradeCount) != null)
            ) return false
        }
        val frames = AdapterRegistry.gw.encodeOrdinaryTasks(
            current.copy(tasks = desired, sharedGear = nextGear)
        )
            ?: return false
        return sendFamilyTest(address, BleFamily.GW, frames)
    }

    /**
     * Re-sends the same four-byte request used after login and may run at any time after
     * authentication.
     */
    fun refreshGwReadback(address: String): Boolean =
        selectedFamily == BleFamily.GW && gwAuthenticated && isReadyForRead(address) && writeFamilyDirect(BleFamily.GW, byteArrayOf(0x0C, 0x01, 0x00, 0x00))


    /**
     * Revision 3.0 only. The slot must already have been read back, since the cached entry
     * supplies the fixed fields to compare.
     */
    fun sendAkSchedule(address: String, desired: AkFamilyAdapter.AkSchedule): Boolean {
        if (!akWriteAllowed(address) || desired.revision != AkFamilyAdapter.Revision.V3) return false
        val current = akObservedSchedules[desired.slot] ?: return false
        // Only a hidden, disabled slot may become visible; the other fixed fields must match the readback.
        if (desired.aroma != current.aroma || desired.visible != current.visible && (current.visible || current.enabled || !desired.visible) ||
            desired.fan != current.fan || desired.totalFan != current.totalFan || desired.totalFog != current.totalFog) return false
        return AdapterRegistry.ak.encodeSchedule(desired)?.let { writeFamilyDirect(BleFamily.AK, it) } ?: false
    }

    /**
     * Writes the clock frame encoded for V3; akWriteAllowed restricts it to an authenticated 3.0
     * session.
     */
    fun refreshAkReadback(address: String): Boolean = akWriteAllowed(address) &&
        writeFamilyDirect(BleFamily.AK, AdapterRegistry.ak.encodeClock(Calendar.getInstance(), AkFamilyAdapter.Revision.V3))

    private fun akWriteAllowed(address: String) = selectedFamily == BleFamily.AK &&
        akRevision == AkFamilyAdapter.Revision.V3 && akAuthenticated && isReadyForRead(address)



    /**
     * AK bytes are queued as they are. GW bytes are split into frames with a sequence value of
     * current millis mod 255 (0 to 254; for example 1000 ms gives 235). The frames are refused
     * while any GW write is queued or in flight, so two commands never interleave.
     */
    fun sendFamilyTest(address: String, family: BleFamily, bytes: ByteArray): Boolean {
        if (family !in setOf(BleFamily.AK, BleFamily.GW) || selectedFamily != family || !isFamilyAuthenticated(address) || bytes.isEmpty()) return false
        if (family == BleFamily.AK) return writeFamilyDirect(family, bytes)
        val frames = GwFragmenter.fragment(bytes, (System.currentTimeMillis() % 255).toInt()) ?: return false
        if (gwWriteQueue.isNotEmpty() || gwWriteInFlight) return false
        frames.forEach { gwWriteQueue.addLast(it.copyOf() to false) }
        return drainGwWrites()
    }

    /**
     * Bytes are copied on enqueue, so callers may zero their array afterwards, as the login
     * continuation does. Families other than AK and GW are written immediately with no queue.
     */
    private fun writeFamilyDirect(family: BleFamily, bytes: ByteArray, sensitive: Boolean = false): Boolean {
        if (family == BleFamily.AK) { if (isReadyForRead(connectedAddress.orEmpty()) && selectedFamily == BleFamily.AK && bytes.isNotEmpty()) { akWriteQueue.addLast(bytes.copyOf() to sensitive); return drainAkWrites() }; return false }
        if (family == BleFamily.GW) { if (isReadyForRead(connectedAddress.orEmpty()) && selectedFamily == BleFamily.GW && bytes.isNotEmpty()) { gwWriteQueue.addLast(bytes.copyOf() to sensitive); return drainGwWrites() }; return false }
        return writeFamilyNow(family, bytes, sensitive)
    }

    /**
     * Keeps one GW write outstanding and returns true when idle or already busy.
     * onCharacteristicWrite sends the next frame. The 5-second timeout clears the queue only if
     * the serial still matches the write it was set for.
     */
    private fun drainGwWrites(): Boolean {
        if (gwWriteInFlight) return true
        val next = gwWriteQueue.removeFirstOrNull() ?: return true
        gwWriteInFlight = true; val serial = ++gwWriteSerial
        if (!writeFamilyNow(BleFamily.GW, next.first, next.second)) { gwWriteInFlight = false; gwWriteQueue.clear(); events.status("GW GATT write could not start"); return false }
        val generation = connectionGeneration
        handler.postDelayed({ if (generation == connectionGeneration && serial == gwWriteSerial && gwWriteInFlight) { gwWriteInFlight = false; gwWriteQueue.clear(); events.status("GW GATT write callback timed out") } }, 5_000L)
        return true
    }

    /**
     * Same queue discipline as drainGwWrites for the AK characteristic.
     */
    private fun drainAkWrites(): Boolean {
        if (akWriteInFlight) return true
        val next = akWriteQueue.removeFirstOrNull() ?: return true
        akWriteInFlight = true; val serial = ++akWriteSerial
        if (!writeFamilyNow(BleFamily.AK, next.first, next.second)) { akWriteInFlight = false; akWriteQueue.clear(); events.status("AK GATT write could not start"); return false }
        val generation = connectionGeneration
        handler.postDelayed({ if (generation == connectionGeneration && serial == akWriteSerial && akWriteInFlight) { akWriteInFlight = false; akWriteQueue.clear(); events.status("AK GATT write callback timed out") } }, 5_000L)
        return true
    }

    /**
     * GW writes go to service EE01 and other families to FFF0. An acknowledged write is preferred
     * when the characteristic supports it. API 33+ returns a status code, while older APIs return
     * a boolean.
     */
    private fun writeFamilyNow(family: BleFamily, bytes: ByteArray, sensitive: Boolean = false): Boolean {
        if (selectedFamily != family || !protocolCompatible || !notificationsReady || connectedAddress == null) return false
        val adapter = AdapterRegistry.adapter(family) ?: return false
        val service = gatt?.getService(UUID.fromString(if (family == BleFamily.GW) FamilyRouter.EE01 else FamilyRouter.FFF0)) ?: return false
        val characteristic = service.getCharacteristic(UUID.fromString(adapter.writeUuid)) ?: return false
        val writeType = when {
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0 -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else -> return false
        }
        return try {
            events.log("${family.name} WRITE ${characteristic.uuid}: ${if (sensitive) "[credential redacted]" else ProtocolAdapter.hex(bytes)}")
            if (Build.VERSION.SDK_INT >= 33) gatt?.writeCharacteristic(characteristic, bytes, writeType) == BluetoothStatusCodes.SUCCESS
            else { @Suppress("DEPRECATION") run { characteristic.value = bytes; characteristic.writeType = writeType; gatt?.writeCharacteristic(characteristic) == true } }
        } catch (error: SecurityException) { events.log("${family.name} WRITE permission: ${error.message}"); false }
    }


    /**
     * Targets the first characteristic with the UUID across all services. The value arrives later
     * through onCharacteristicRead.
     */
    fun read(uuid: String) { val characteristic = find(uuid) ?: return; if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ == 0) { events.log("READ unavailable for $uuid"); return }; try { if (gatt?.readCharacteristic(characteristic) != true) events.log("READ could not start $uuid") } catch (error: SecurityException) { events.log("READ permission: ${error.message}") } }
    private fun find(uuid: String) = gatt?.services?.asSequence()?.flatMap { service -> service.characteristics.asSequence() }?.firstOrNull { it.uuid.toString().equals(uuid, true) }


    /**
     * Allowed before protocol confirmation, because manualWrite exempts exactly this query.
     */
    fun requestScheduleSnapshot(): Boolean { if (selectedFamily != BleFamily.BEST_CORE || !protocolCompatible || !notificationsReady) { events.log("Best Core FFF1 notifications not ready for schedule read"); return false }; return manualWrite(ProtocolAdapter.SCHEDULE_SNAPSHOT_QUERY) }

    /**
     * Starts one CCCD write per call. A write that fails to start moves on to the next
     * characteristic. The queue only holds notify-capable characteristics, so the notification
     * value is always chosen for them.
     */
    private fun enableNextNotification() {
        val live = gatt ?: return; val next = notificationQueue.removeFirstOrNull() ?: return
        try { live.setCharacteristicNotification(next, true); val descriptor = next.getDescriptor(cccd) ?: return; val value = if (next.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE; if (Build.VERSION.SDK_INT >= 33) { if (live.writeDescriptor(descriptor, value) != BluetoothStatusCodes.SUCCESS) enableNextNotification() } else { @Suppress("DEPRECATION") run { descriptor.value = value; if (live.writeDescriptor(descriptor) != true) enableNextNotification() } } } catch (error: SecurityException) { events.log("CCCD permission: ${error.message}") }
    }

    /**
     * Best Core only, on FFF2 with acknowledged writes. Before confirmation, only the schedule
     * snapshot query may be sent.
     */
    fun manualWrite(bytes: ByteArray): Boolean {
        if (selectedFamily != BleFamily.BEST_CORE || !protocolCompatible || !notificationsReady || connectedAddress == null) return false
        if (!bytes.contentEquals(ProtocolAdapter.SCHEDULE_SNAPSHOT_QUERY) && !protocolConfirmed) return false
        val service = gatt?.getService(UUID.fromString(ProtocolAdapter.SERVICE_FFF0)) ?: return false
        val characteristic = service.getCharacteristic(UUID.fromString(ProtocolAdapter.CONTROL_FFF2)) ?: return false
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0) return false
        val live = gatt ?: return false
        return try {
            events.log("MANUAL WRITE REQUEST ${characteristic.uuid}: ${ProtocolAdapter.hex(bytes)}")
            if (Build.VERSION.SDK_INT >= 33) live.writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
            else { @Suppress("DEPRECATION") run { characteristic.value = bytes; characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; live.writeCharacteristic(characteristic) } }
        } catch (error: SecurityException) { events.log("WRITE permission: ${error.message}"); false }
    }

    /**
     * AK_REQUESTED_MTU is what negotiateAkMtu asks for; AK_MIN_MTU is the smallest reply
     * onMtuChanged accepts.
     */
    private companion object {
        const val AK_REQUESTED_MTU = 132
        const val AK_MIN_MTU = 84
    }
}
