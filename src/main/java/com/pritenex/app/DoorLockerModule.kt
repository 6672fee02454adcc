/*
 * Connects a React Native app to a Bluetooth LE door lock, resolving promises for JS calls and
 * pushing results back as device events. Scanning fills discoveredDevices through scanCallback.
 * connect opens a GATT link whose callback discovers the lock service, turns on notifications and
 * then calls onGattReady to resolve the pending connect promise. sendCommand has the lock SDK's
 * command manager encode a named command into bytes and writes them to the write characteristic.
 * Replies on the notify characteristic are decoded with the basecode of the last sent command and
 * emitted as onCommandResult. Connection fields are shared by JS-facing methods, the main-thread
 * handler and GATT callbacks, so commands need a ready connection first.
 */
package com.pritenex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.brasator.smartlink.sdk.LockCmdManager
import com.brasator.smartlink.sdk.model.IndexUnlockResult
import com.brasator.smartlink.sdk.model.LockBattery
import com.brasator.smartlink.sdk.model.LockState
import com.brasator.smartlink.sdk.model.MsgId
import com.brasator.smartlink.sdk.model.NbImei
import com.brasator.smartlink.sdk.model.OfflinePincode
import com.brasator.smartlink.sdk.model.PincodeUnlockResult
import com.brasator.smartlink.sdk.model.RandomN
import com.brasator.smartlink.sdk.model.RfCardUnlockResult
import com.brasator.smartlink.sdk.utils.LockUtil

import java.util.Date
import java.util.UUID

/**
 * One instance holds at most one scan and one GATT connection: startScan stops any running scan
 * and connect closes any existing gatt before opening a new one.
 */
class DoorLockerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "DoorLockerModule"

    /**
     * Constants shared by the scan filter, the GATT setup, the SDK defaults and the event names
     * that JS subscribes to.
     */
    companion object {
        private const val TAG = "DoorLockerModule"

        /**
         * Vendor lock service in 16-bit base UUID form; the scan filter matches advertised service
         * UUIDs against this string, ignoring case, and onServicesDiscovered requires it.
         */
        const val SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val WRITE_UUID = "0000fff6-0000-1000-8000-00805f9b34fb"
        const val NOTIFY_UUID = "0000fff7-0000-1000-8000-00805f9b34fb"
        /**
         * Standard Client Characteristic Configuration Descriptor; writing
         * ENABLE_NOTIFICATION_VALUE to it on the notify characteristic makes the lock push
         * replies.
         */
        const val CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb"

        // Default app key – used when the JS caller passes a blank key
        const val DEFAULT_APP_KEY = "YOUR_APP_KEY"
        /**
         * Used when setLockParams gets a non-positive lock id, and for bind/unbind when params
         * carry no lockId.
         */
        const val DEFAULT_LOCK_ID = 1
        const val DEFAULT_MANAGER_ID = 1
        /**
         * Fallback basecode for commands and for parsing replies until a command with another
         * basecode has been sent.
         */
        const val DEFAULT_BASECODE = 29283991

        /**
         * Request code that ties the permission callback back to requestBluetoothPermissions; any
         * other code is ignored.
         */
        const val REQUEST_BLUETOOTH_PERMISSIONS = 1001
        /**
         * After this many milliseconds a running scan is stopped and onScanComplete is emitted.
         */
        private const val SCAN_TIMEOUT_MS = 10_000L
        /**
         * If the link is not ready within this many milliseconds, the connect promise is rejected
         * and the gatt is closed.
         */
        private const val GATT_CONNECT_TIMEOUT_MS = 10_000L

        // Event names emitted to JS
        const val EVENT_DEVICE_FOUND = "onDeviceFound"
        /**
         * Emitted only by the scan timeout, not by a manual stopScan.
         */
        const val EVENT_SCAN_COMPLETE = "onScanComplete"
        const val EVENT_SCAN_ERROR = "onScanError"
        const val EVENT_CONNECTED = "onConnected"
        const val EVENT_DISCONNECTED = "onDisconnected"
        const val EVENT_CONNECTION_ERROR = "onConnectionError"
        /**
         * Carries both decoded lock replies and the locally generated offline pincode.
         */
        const val EVENT_COMMAND_RESULT = "onCommandResult"
        const val EVENT_WRITE_ERROR = "onWriteError"
    }

    // ── Bluetooth / GATT state ──────────────────────────────────────────────
    /**
     * Main-looper handler: scan and connect timeouts run on it, and discoverServices is posted to
     * it from the GATT callback.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothManager: BluetoothManager? by lazy {
        reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    }
    /**
     * Null on devices without Bluetooth, which makes every scan/connect path reject or report
     * false.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy { bluetoothManager?.adapter }

    /**
     * Set as soon as connectGatt is called, before the link is ready; cleared by
     * disconnectInternal and by the connect timeout.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Both characteristics are looked up in onServicesDiscovered and set back to null on
     * disconnect; sendCommand refuses to write while writeCharacteristic is null.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Cleared on stop, on scan failure and when the scanner is missing; guards the timeout so it
     * emits scan-complete only for a scan still running.
     */
    private var isScanning = false
    /** Auto-stops the scan; it captures nothing of one scan, so one instance serves every scan. */
    private val scanTimeoutRunnable = Runnable {
        // If the scan was stopped or failed before the timeout, nothing is emitted.
        if (isScanning) {
            stopScanInternal()
            sendEvent(EVENT_SCAN_COMPLETE, null)
        }
    }
    /**
     * Becomes true only in onGattReady, i.e. after the service, both characteristics and the
     * notification setup are in place.
     */
    private var isGattReady = false
    /**
     * Pending promise of the current connect call; every path that settles it also sets it to null
     * so it is settled once.
     */
    private var connectPromise: Promise? = null
    private var connectTimeoutRunnable: Runnable? = null
    /**
     * Address and name of the device being connected; the name also feeds sdkDeviceName, so
     * replies cannot be parsed while it is null.
     */
    private var currentDeviceAddress: String? = null
    private var currentDeviceName: String? = null
    /**
     * Holds the promise of a runtime permission request until handlePermissionResult settles it.
     */
    private var pendingPermissionPromise: Promise? = null

    // ── SDK state ───────────────────────────────────────────────────────────
    private val lockCmdManager = LockCmdManager()
    /**
     * Set from the SDK init response code, or forced true when sendCommand initializes with the
     * default key.
     */
    private var isSdkInitialized = false

    // Lock parameters – configured via setLockParams
    private var lockId = DEFAULT_LOCK_ID
    /**
     * managerId and basecode, like lockId, fall back to their defaults when setLockParams gets
     * zero or a negative value.
     */
    private var managerId = DEFAULT_MANAGER_ID
    private var basecode = DEFAULT_BASECODE

    // Data structures
    private val discoveredDevices = LinkedHashMap<String, ScanResult>()

    // ── Permission helpers ──────────────────────────────────────────────────

    /**
     * Returns whether the Bluetooth permissions required for scanning
     * and connecting have been granted.
     */
    private fun hasBluetoothPermissions(): Boolean {
        // Android 12 (API 31) split Bluetooth access into runtime BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT, and both must be granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED &&
                reactContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            // Below SDK 31 no runtime Bluetooth permissions are checked.
            true
        }
    }

    /**
     * Handles the result of a runtime permission request initiated from [requestBluetoothPermissions].
     */
    private fun handlePermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_BLUETOOTH_PERMISSIONS) return
        // Without a pending promise the result is dropped; the promise is taken and cleared first
        // so it is settled only once.
        val promise = pendingPermissionPromise ?: return
        pendingPermissionPromise = null

        // An empty result array, as when the request is cancelled, counts as denial.
        val allGranted = grantResults.isNotEmpty() && grantResults.all {
            it == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            promise.resolve(true)
        } else {
            promise.reject(
                "PERMISSION_DENIED",
                "蓝牙权限被拒绝，无法扫描或连接门锁。请在系统设置中开启蓝牙权限。"
            )
        }
    }
    private val permissionListener = PermissionListener { requestCode, _, grantResults ->
        handlePermissionResult(requestCode, grantResults)
        // Returning true tells React Native this listener has handled the result and can be
        // removed.
        true
    }

    // ── ActivityEventListener ───────────────────────────────────────────────

    private val activityEventListener = object : ActivityEventListener {
        // Both overrides are empty; the listener exists only so it can be registered in init.
        override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            // not used for BLE, but required by interface
        }
        override fun onNewIntent(intent: Intent?) {
            // not used
        }
    }

    init {
        // Registering here ties the listener to the React context for the module's whole lifetime.
        reactContext.addActivityEventListener(activityEventListener)
    }

    // ── Bluetooth availability ──────────────────────────────────────────────

    @ReactMethod
    fun initSdk(appKey: String, promise: Promise) {
        try {
            // A blank or whitespace-only key is replaced by DEFAULT_APP_KEY before the SDK is
            // initialized.
            val key = if (appKey.isBlank()) DEFAULT_APP_KEY else appKey
            val packageName = reactContext.packageName
            val data = lockCmdManager.intSdk(reactContext, packageName, key)
            // Only a response code of 200 counts as initialized; any other code still resolves the
            // promise, so JS must check "code" itself.
            isSdkInitialized = data.code == 200
            val result = Arguments.createMap().apply {
                putInt("code", data.code)
                putString("cmd", data.cmd)
                data.data?.let {
                    // Non-string payloads are turned into text with toString; with a null payload
                    // the "message" key is left out.
                    if (it is String) putString("message", it) else putString("message", it.toString())
                }
            }
            promise.resolve(result)
        } catch (e: Throwable) {
            Log.e(TAG, "initSdk failed", e)
            promise.reject("SDK_INIT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun isBluetoothAvailable(promise: Promise) {
        try {
            val adapter = bluetoothAdapter
            // No adapter (no Bluetooth hardware or service) resolves false rather than rejecting.
            if (adapter == null) {
                promise.resolve(false)
            } else {
                promise.resolve(adapter.isEnabled)
            }
        } catch (e: Throwable) {
            promise.reject("BLUETOOTH_ERROR", e.message, e)
        }
    }

    // ── Permissions ─────────────────────────────────────────────────────────

    @ReactMethod
    fun requestBluetoothPermissions(promise: Promise) {
        // Without an attached Activity no dialog can be shown, so the current grant state is
        // returned instead.
        val activity = reactContext.currentActivity ?: run {
            // Activity not attached yet – report the current permission state
            promise.resolve(hasBluetoothPermissions())
            return
        }

        // From Android 12 on the two permissions are requested at runtime; earlier versions
        // resolve true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SDK 31+ : runtime BLUETOOTH_SCAN + BLUETOOTH_CONNECT
            if (hasBluetoothPermissions()) {
                promise.resolve(true)
                return
            }
            // The request runs on the UI thread; the promise stays pending until
            // permissionListener fires.
            activity.runOnUiThread {
                // Only Activities implementing React Native's PermissionAwareActivity can route
                // the result back to permissionListener.
                val permissionAware = activity as? PermissionAwareActivity
                if (permissionAware == null) {
                    promise.reject("PERMISSION_ERROR", "当前 Activity 不支持运行时权限请求")
                    return@runOnUiThread
                }

                // Stored before requesting so handlePermissionResult can find it when the result
                // arrives.
                pendingPermissionPromise = promise
                permissionAware.requestPermissions(
                    arrayOf(
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ),
                    REQUEST_BLUETOOTH_PERMISSIONS,
                    permissionListener
                )
            }
        } else {
            promise.resolve(true)
        }
    }

    // ── Scanning ────────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun startScan(promise: Promise) {
        try {
            val adapter = bluetoothAdapter
            // A disabled adapter is rejected up front, since the LE scanner is not usable while
            // Bluetooth is off.
            if (adapter == null || !adapter.isEnabled) {
                promise.reject("BLUETOOTH_UNAVAILABLE", "Bluetooth is not available or enabled")
                return
            }
            if (!hasBluetoothPermissions()) {
                promise.reject("PERMISSION_DENIED", "Missing BLUETOOTH_SCAN permission")
                return
            }
            // A scan already running is stopped first, so only one scan uses scanCallback at a
            // time.
            if (isScanning) stopScanInternal()

            // Clearing the map lets devices found by an earlier scan be reported again.
            discoveredDevices.clear()

            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

            // Set before the scanner lookup and reset if it turns out to be null, so the flag
            // matches the real scan state on every exit.
            isScanning = true
            val scanner = adapter.bluetoothLeScanner
            if (scanner == null) {
                isScanning = false
                promise.reject("SCAN_ERROR", "BluetoothLeScanner is unavailable")
                return
            }
            // A null filter list scans all devices; lock filtering happens in
            // scanCallback.onScanResult.
            scanner.startScan(null, scanSettings, scanCallback)

            // Auto-stop scan after timeout; an earlier scan's timeout is cancelled so it cannot end
            // this one early.
            handler.removeCallbacks(scanTimeoutRunnable)
            handler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT_MS)

            // Resolves once scanning starts; devices arrive later as onDeviceFound events.
            promise.resolve(null)
        } catch (e: Throwable) {
            isScanning = false
            promise.reject("SCAN_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun stopScan(promise: Promise) {
        try {
            stopScanInternal()
            promise.resolve(null)
        } catch (e: Throwable) {
            promise.reject("SCAN_ERROR", e.message, e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScanInternal() {
        // The flag is cleared before stopping, so the timeout will not emit scan-complete even if
        // stopScan throws.
        isScanning = false
        try {
            // Either the adapter or the scanner may be null (e.g. Bluetooth turned off), in which
            // case nothing is called.
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to stop scan", e)
        }
    }

    /**
     * Callback shared by startScan and stopScanInternal; stopScan needs the same instance that
     * started the scan.
     */
    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The MAC address is the device key and is also what connect expects as deviceAddress.
            val deviceAddress = result.device.address
            // The advertised name is preferred over the cached device name; with neither the name
            // is "Unknown Device", which fails the name filter.
            val deviceName = result.scanRecord?.deviceName
                ?: result.device.name
                ?: "Unknown Device"

            // Filter: only show devices that look like door locks
            if (!deviceName.contains("SmartLock", ignoreCase = true) &&
                !deviceName.contains("Lock", ignoreCase = true)) {
                // Also check service UUIDs for the known lock service
                val serviceUuids = result.scanRecord?.serviceUuids
                // A device whose name lacks "Lock" is kept only if it advertises SERVICE_UUID;
                // with no service UUIDs it is dropped at once.
                if (serviceUuids.isNullOrEmpty()) return
                val hasExpectedService = serviceUuids.any {
                    // UUID.toString gives lowercase text and the compare ignores case, so any
                    // casing of SERVICE_UUID matches.
                    it?.uuid.toString().equals(SERVICE_UUID, ignoreCase = true)
                }
                if (!hasExpectedService) return
            }

            // Only the first result per address is reported; later results, even with a new RSSI,
            // are ignored until the next startScan.
            if (!discoveredDevices.containsKey(deviceAddress)) {
                discoveredDevices[deviceAddress] = result
                val eventData = Arguments.createMap().apply {
                    putString("id", deviceAddress)
                    putString("name", deviceName)
                    putString("address", deviceAddress)
                    putInt("rssi", result.rssi)
                }
                sendEvent(EVENT_DEVICE_FOUND, eventData)
            }
        }

        // The scan stops on failure; errorCode is the Android ScanCallback failure code, passed to
        // JS unchanged.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with error: $errorCode")
            sendEvent(
                EVENT_SCAN_ERROR,
                Arguments.createMap().apply { putInt("errorCode", errorCode) }
            )
            isScanning = false
        }
    }

    // ── GATT connection ─────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun connect(deviceAddress: String, deviceName: String, promise: Promise) {
        // Checked before anything is closed, so a missing permission leaves an existing connection
        // untouched.
        if (!hasBluetoothPermissions()) {
            promise.reject("PERMISSION_DENIED", "Missing BLUETOOTH_CONNECT permission")
            return
        }
        // An existing connection is closed first; disconnectInternal drops its pending promise
        // without settling it.
        if (gatt != null) {
            disconnectInternal()
        }

        // getRemoteDevice builds a device object from any well-formed address, so a bad address
        // throws rather than returning null.
        val device = bluetoothAdapter?.getRemoteDevice(deviceAddress)
        if (device == null) {
            promise.reject("DEVICE_NOT_FOUND", "Device not found for address: $deviceAddress")
            return
        }

        currentDeviceAddress = deviceAddress
        // A blank name from JS falls back to the system name, then "Unknown Device"; the value
        // drives sdkDeviceName.
        currentDeviceName = deviceName.ifBlank { device.name ?: "Unknown Device" }
        isGattReady = false
        // Stored so the GATT callbacks can resolve or reject this call later; connect itself
        // returns before the link is ready.
        connectPromise = promise

        // autoConnect false makes a direct one-off attempt; TRANSPORT_LE forces Bluetooth LE
        // rather than classic.
        val newGatt = device.connectGatt(reactContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        gatt = newGatt

        // Captures this call's promise and gatt, so a timeout closes the right connection even if
        // the fields change meanwhile.
        connectTimeoutRunnable = Runnable {
            // Does nothing once another path has cleared connectPromise or the link is ready.
            if (connectPromise != null && !isGattReady) {
                connectPromise = null
                sendEvent(
                    EVENT_CONNECTION_ERROR,
                    Arguments.createMap().apply {
                        putString("address", deviceAddress)
                        putString("message", "GATT connect timeout")
                    }
                )
                promise.reject("CONNECTION_FAILED", "连接门锁超时，请靠近门锁后重试。")
                // Disconnect and close errors are ignored, since the connection is being dropped
                // anyway.
                try { newGatt.disconnect(); newGatt.close() } catch (_: Throwable) {}
                gatt = null
            }
        }
        // onGattReady, a disconnect or disconnectInternal cancel this runnable before it fires.
        handler.postDelayed(connectTimeoutRunnable!!, GATT_CONNECT_TIMEOUT_MS)
    }

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun disconnect(promise: Promise) {
        try {
            disconnectInternal()
            promise.resolve(null)
        } catch (e: Throwable) {
            promise.reject("DISCONNECT_ERROR", e.message, e)
        }
    }

    @SuppressLint("MissingPermission")
    private fun disconnectInternal() {
        // The pending timeout is cancelled first, so it cannot reject or close a connection opened
        // later.
        connectTimeoutRunnable?.let { handler.removeCallbacks(it) }
        connectTimeoutRunnable = null
        // The pending connect promise is dropped without being settled; callers that need it
        // settled must reject it before calling here.
        connectPromise = null

        notifyCharacteristic?.let {
            try {
                // Notifications are switched off before disconnecting; failures are ignored
                // because the link is closing.
                gatt?.setCharacteristicNotification(it, false)
            } catch (_: Throwable) {}
        }
        try {
            gatt?.disconnect()
            // close frees the client; after it this gatt object cannot be reused, so the field is
            // cleared.
            gatt?.close()
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to close gatt", e)
        }
        gatt = null
        writeCharacteristic = null
        notifyCharacteristic = null
        isGattReady = false
        currentDeviceAddress = null
        currentDeviceName = null
    }

    @ReactMethod
    fun isConnected(promise: Promise) {
        promise.resolve(isGattReady)
    }

    @ReactMethod
    fun getConnectedDeviceInfo(promise: Promise) {
        // Both readiness and a name are required; the address can be null after an unexpected
        // disconnect.
        if (isGattReady && currentDeviceName != null) {
            val map = Arguments.createMap().apply {
                putString("name", currentDeviceName)
                putString("address", currentDeviceAddress)
            }
            promise.resolve(map)
        } else {
            promise.resolve(null)
        }
    }

    // ── Configure lock parameters ───────────────────────────────────────────

    @ReactMethod
    fun setLockParams(lockId: Int, managerId: Int, basecode: Int, promise: Promise) {
        // Values of zero or below restore the defaults, e.g. setLockParams(0, 5, -1) gives lockId
        // 1, managerId 5 and the default basecode.
        this.lockId = if (lockId > 0) lockId else DEFAULT_LOCK_ID
        this.managerId = if (managerId > 0) managerId else DEFAULT_MANAGER_ID
        this.basecode = if (basecode > 0) basecode else DEFAULT_BASECODE
        promise.resolve(null)
    }

    // ── GATT callback ───────────────────────────────────────────────────────

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "GATT connected, status=$status")
                    // discoverServices is posted to the main looper instead of being called
                    // directly inside the callback.
                    handler.post {
                        gatt.discoverServices()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "GATT disconnected, status=$status")
                    // A disconnect cancels the pending timeout so it cannot fire for a connection
                    // that is already gone.
                    connectTimeoutRunnable?.let { handler.removeCallbacks(it) }
                    connectTimeoutRunnable = null
                    val promise = connectPromise
                    connectPromise = null
                    val wasConnected = isGattReady
                    isGattReady = false
                    // A drop before readiness rejects the pending connect; a drop after readiness,
                    // or with nothing pending, is reported as onDisconnected.
                    if (promise != null && !wasConnected) {
                        promise.reject("CONNECTION_FAILED", "连接门锁失败（status=$status）")
                    } else {
                        sendEvent(EVENT_DISCONNECTED, Arguments.createMap().apply {
                            // currentDeviceAddress is read here while still set; this path does
                            // not clear it.
                            putString("address", currentDeviceAddress)
                        })
                    }
                    // The gatt field is left as is here; it is closed by the next connect or
                    // disconnect.
                    writeCharacteristic = null
                    notifyCharacteristic = null
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Each failure below rejects the pending promise before disconnectInternal, because
            // disconnectInternal drops it without settling it.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "onServicesDiscovered failed, status=$status")
                connectPromise?.reject("CONNECTION_FAILED", "服务发现失败（status=$status）")
                connectPromise = null
                disconnectInternal()
                return
            }
            val service = gatt.getService(UUID.fromString(SERVICE_UUID))
            if (service == null) {
                Log.e(TAG, "Service $SERVICE_UUID not found")
                connectPromise?.reject("CONNECTION_FAILED", "未找到门锁服务 $SERVICE_UUID")
                connectPromise = null
                disconnectInternal()
                return
            }
            writeCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_UUID))
            notifyCharacteristic = service.getCharacteristic(UUID.fromString(NOTIFY_UUID))

            // Both characteristics are required: one carries commands, the other carries replies.
            if (writeCharacteristic == null || notifyCharacteristic == null) {
                Log.e(TAG, "Write or notify characteristic not found")
                connectPromise?.reject("CONNECTION_FAILED", "未找到门锁读写特征")
                connectPromise = null
                disconnectInternal()
                return
            }

            // Enable notifications on the notify characteristic
            if (gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                // The descriptor write is asynchronous; readiness is signaled later by
                // onDescriptorWrite.
                val config = notifyCharacteristic?.getDescriptor(UUID.fromString(CCCD_UUID))
                if (config != null) {
                    @Suppress("DEPRECATION")
                    config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(config)
                } else {
                    // No CCCD descriptor – treat as ready
                    onGattReady()
                }
            } else {
                onGattReady()
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS &&
                descriptor.uuid == UUID.fromString(CCCD_UUID)) {
                // Only a successful CCCD write signals readiness; a failed write leaves the
                // connect to be settled by the timeout.
                onGattReady()
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Every notification is decoded and forwarded; replies the SDK cannot parse are
            // dropped without an event.
            val data = characteristic.value
            if (data != null) {
                val payload = parseLockResponse(data)
                if (payload != null) {
                    sendEvent(EVENT_COMMAND_RESULT, payload)
                }
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Successful writes are silent, because sendCommand already resolved its promise when
            // the write was queued.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Characteristic write failed, status=$status")
                sendEvent(EVENT_WRITE_ERROR, Arguments.createMap().apply {
                    putInt("status", status)
                    putString("message", "指令写入失败（status=$status）")
                })
            }
        }
    }

    /**
     * Reached only after service discovery and notification setup; cancels the timeout before
     * marking the link ready.
     */
    private fun onGattReady() {
        connectTimeoutRunnable?.let { handler.removeCallbacks(it) }
        connectTimeoutRunnable = null
        isGattReady = true
        // Resolves the connect promise and also emits onConnected, so listeners and the awaiting
        // caller are both told.
        connectPromise?.resolve(null)
        connectPromise = null
        sendEvent(EVENT_CONNECTED, Arguments.createMap().apply {
            putString("name", currentDeviceName)
            putString("address", currentDeviceAddress)
        })
    }

    // ── Device name adaptation ───────────────────────────────────────────────

    /**
     * Adapt the device name for SDK commands.
     * - "WSL_HC" prefix is remapped to "WSL_C"
     * - all other names are passed through as-is
     */
    private fun sdkDeviceName(): String {
        // With no connected device this returns an empty string, which parseLockResponse never
        // reaches because it checks the name first.
        val raw = currentDeviceName ?: return ""
        // The prefix match ignores case, but the rewritten prefix is always uppercase "WSL_C" and
        // the rest of the name is kept.
        return if (raw.startsWith("WSL_HC", ignoreCase = true))
            "WSL_C" + raw.substring(6)   // WSL_HC123 -> WSL_C123
        else
            raw
    }

    // ── Command dispatch ────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun sendCommand(command: String, params: ReadableMap, promise: Promise) {
        try {
            // Commands sent before initSdk initialize the SDK with the default key, and the flag
            // is set whatever the SDK returns.
            if (!isSdkInitialized) {
                // Init SDK with default key if not done yet
                val packageName = reactContext.packageName
                lockCmdManager.intSdk(reactContext, packageName, DEFAULT_APP_KEY)
                isSdkInitialized = true
            }
            // All three are needed: readiness alone does not guarantee the gatt and write
            // characteristic are still set.
            if (!isGattReady || gatt == null || writeCharacteristic == null) {
                promise.reject("NOT_CONNECTED", "门锁未连接，请先连接蓝牙。")
                return
            }
            val devName = sdkDeviceName()
            // Allow JS to pass a runtime basecode which overrides setLockParams defaults
            val runtimeBasecode = if (params.hasKey("basecode") && params.getInt("basecode") > 0)
                params.getInt("basecode") else basecode
            val bytes: ByteArray = buildCommandBytes(command, params, devName)
            // Empty bytes mean nothing goes to the lock (an unknown command, or genOfflinePincode,
            // which already emitted its result), and the promise resolves null.
            if (bytes.isEmpty()) {
                promise.resolve(null)
                return
            }
            // Saved only when bytes will be written, so the reply to this command is parsed with
            // the basecode that built it.
            lastSentBasecode = runtimeBasecode
            // The hex dump prints each byte as two uppercase digits, e.g. bytes 0x0A, 0xFF log as
            // "0AFF".
            Log.i(TAG, "sendCommand: cmd=$command devName=$devName bytes=${bytes.joinToString("") { "%02X".format(it) }}")
            writeCharacteristic?.let { char ->
                @Suppress("DEPRECATION")
                char.value = bytes
                // Resolves once the write is queued; the lock's reply arrives later as
                // onCommandResult and a failed write as onWriteError. A write Android refuses
                // (e.g. while the previous one is still pending) rejects.
                @Suppress("DEPRECATION")
                if (gatt?.writeCharacteristic(char) == true) promise.resolve(null)
                else promise.reject("WRITE_ERROR", "指令写入失败（写入未被接受）")
            } ?: promise.reject("NOT_CONNECTED", "写特征不可用")
        } catch (e: Throwable) {
            Log.e(TAG, "sendCommand failed: $command", e)
            val cls = e.javaClass.simpleName
            val msg = e.message ?: "(no message)"
            // Missing required params throw from ReadableMap getters and end here, with the
            // exception class and command name in the message.
            promise.reject("COMMAND_ERROR", "[$cls] $command: $msg", e)
        }
    }

    /**
     * Build the byte array for the given command name using the SDK.
     * Each SDK method signature is handled explicitly here.
     */
    private fun buildCommandBytes(command: String, params: ReadableMap, devName: String): ByteArray {
        // A positive per-call basecode overrides the configured one; zero or a missing key keeps
        // this.basecode.
        val basecode = if (params.hasKey("basecode") && params.getInt("basecode") > 0)
            params.getInt("basecode") else this.basecode
        val now = Date()
        // JS numbers arrive as doubles, so millisecond timestamps are read with getDouble and
        // converted to Long.
        val timeMs = if (params.hasKey("timeMs")) params.getDouble("timeMs").toLong() else 0L
        val startTime = if (params.hasKey("startTimeMs")) Date(params.getDouble("startTimeMs").toLong()) else now
        // Without endTimeMs the window is five minutes after startTime, e.g. startTimeMs 1_000_000
        // gives endTime 1_300_000.
        val endTime = if (params.hasKey("endTimeMs")) Date(params.getDouble("endTimeMs").toLong()) else Date(startTime.time + 5 * 60 * 1000)

        // Each name maps to one command-manager call; parameters without a fallback here must be
        // present in params or the getter throws.
        return when (command) {
            // ── Communication ────────────────────────────────────────────────
            "login1" -> lockCmdManager.login1(devName, basecode)
            "login2" -> lockCmdManager.login2(devName, basecode, params.getInt("randomN"))
            "sendBindLock" -> {
                // Bind and unbind use per-call lockId and managerId when given, otherwise the
                // values from setLockParams.
                val lid = if (params.hasKey("lockId")) params.getInt("lockId") else lockId
                val mid = if (params.hasKey("managerId")) params.getInt("managerId") else managerId
                lockCmdManager.sendBindLock(devName, lid, mid, basecode)
            }
            "sendUnbindLock" -> {
                val lid = if (params.hasKey("lockId")) params.getInt("lockId") else lockId
                val mid = if (params.hasKey("managerId")) params.getInt("managerId") else managerId
                lockCmdManager.sendUnbindLock(devName, lid, mid, basecode)
            }
            "sendOpenLockP1" -> lockCmdManager.sendOpenLockP1(devName, basecode)
            "sendOpenLockP2" -> lockCmdManager.sendOpenLockP2(devName, basecode, params.getInt("randomN"))

            // ── Lock control ─────────────────────────────────────────────────
            "setLockUnlockState" -> lockCmdManager.setLockUnlockState(devName, params.getBoolean("isUnlock"))
            "setLockMuteState" -> lockCmdManager.setLockMuteState(devName, params.getBoolean("isMuted"))
            "queryLockState" -> lockCmdManager.queryLockState(devName)
            "queryLockUnlockState" -> lockCmdManager.queryLockUnlockState(devName)
            "queryLockSlotState" -> lockCmdManager.queryLockSlotState(devName)
            "queryLockBattery" -> lockCmdManager.queryLockBattery(devName)
            "queryNbImei" -> lockCmdManager.queryNbImei(devName)

            // ── User management ──────────────────────────────────────────────
            "addPincode" -> lockCmdManager.addPincode(devName, basecode, params.getInt("pincode"), params.getInt("index"), startTime, endTime)
            "delPincode" -> lockCmdManager.delPincode(devName, basecode, if (params.hasKey("pincode")) params.getInt("pincode") else 0, params.getInt("index"))
            "addFingerprint" -> lockCmdManager.addFingerprint(devName, basecode, params.getInt("index"), startTime, endTime)
            "delFingerprint" -> lockCmdManager.delFingerprint(devName, basecode, params.getInt("index"))
            "addRfCard" -> lockCmdManager.addRfCard(devName, basecode, if (params.hasKey("cardId")) params.getInt("cardId") else 0, params.getInt("index"), startTime, endTime)
            "delRfCard" -> lockCmdManager.delRfCard(devName, basecode, if (params.hasKey("cardId")) params.getInt("cardId") else 0, params.getInt("index"))
            "changeAdminPincode" -> lockCmdManager.changeAdminPincode(
                devName,
                params.getString("mac") ?: "",
                params.getInt("oldPwd"),
                params.getInt("newPwd")
            )

            // ── Time / offline pincode ───────────────────────────────────────
            "syncClock" -> lockCmdManager.syncClock(devName, basecode, if (timeMs > 0) Date(timeMs) else now)
            "genOfflinePincode" -> {
                val lockMac = params.getString("lockMac") ?: ""
                // pwdType defaults to 0 when not given; lockMac defaults to an empty string.
                val pwdType = if (params.hasKey("pwdType")) params.getInt("pwdType") else 0
                val result = lockCmdManager.genOfflinePincode(devName, lockMac, basecode, pwdType, startTime, endTime)
                // The offline pincode is generated locally: emit it as a command result
                // and send nothing to the lock
                val resultMap = Arguments.createMap().apply {
                    putString("cmd", "genOfflinePincode")
                    putInt("code", result.code)
                    // A successful result carries an OfflinePincode whose password is sent as a
                    // number; anything else is sent as text.
                    when (val data = result.data) {
                        is OfflinePincode -> putInt("password", data.password)
                        else -> putString("message", data?.toString())
                    }
                }
                sendEvent(EVENT_COMMAND_RESULT, resultMap)
                // Returning empty bytes makes sendCommand resolve without writing to the lock.
                ByteArray(0)
            }
            else -> ByteArray(0)
        }
    }

    /** Track last sent basecode so parseLockResponse can use the same basecode */
    private var lastSentBasecode: Int = DEFAULT_BASECODE

    /**
     * Parse incoming hardware response and produce a WritableMap for JS.
     */
    private fun parseLockResponse(data: ByteArray): WritableMap? {
        // Without a device name the SDK cannot decode the reply, so it is dropped.
        if (currentDeviceName == null) return null
        // Parse errors and null results both yield null, so onCharacteristicChanged emits nothing
        // for them.
        val rsp = try {
            // Use lastSentBasecode — the basecode of the last command sent
            lockCmdManager.parseBytes(sdkDeviceName(), lastSentBasecode, data)
        } catch (e: Throwable) {
            Log.e(TAG, "parseBytes failed", e)
            null
        } ?: return null
        Log.i(TAG, "parseBytes: hex=${data.joinToString("") { "%02X".format(it) }} -> cmd=${rsp.cmd} code=${rsp.code}")
        return Arguments.createMap().apply {
            putString("cmd", rsp.cmd)
            putInt("code", rsp.code)
            putString("devName", rsp.devName)
            // "data" is always a map, even when the SDK returns no typed payload.
            putMap("data", mapResultData(rsp.data))
        }
    }

    /**
     * Map any SDK result data types into WritableMap for JS serialization.
     */
    private fun mapResultData(data: Any?): WritableMap {
        // Converts each known payload type to a flat map; any other value, including null, becomes
        // a single "message" entry.
        return when (data) {
            is LockState -> Arguments.createMap().apply {
                putBoolean("isBind", data.bool)
                putString("mac", data.mac ?: "")
            }
            is LockBattery -> Arguments.createMap().apply {
                putInt("battery", data.battery)
            }
            is NbImei -> Arguments.createMap().apply {
                putString("imei", data.imei)
            }
            is RandomN -> Arguments.createMap().apply {
                putInt("randomN", data.randomN)
            }
            is MsgId -> Arguments.createMap().apply {
                putInt("msgId", data.msgId)
            }
            is IndexUnlockResult -> Arguments.createMap().apply {
                putInt("index", data.index)
                putBoolean("isValid", data.isValid)
                // Dates are sent as epoch milliseconds in a double, since the bridge map has no
                // long type.
                putDouble("time", data.time.time.toDouble())
            }
            is PincodeUnlockResult -> Arguments.createMap().apply {
                putInt("pincode", data.pincode)
                putBoolean("isValid", data.isValid)
                putDouble("time", data.time.time.toDouble())
            }
            is RfCardUnlockResult -> Arguments.createMap().apply {
                putInt("cardId", data.cardId)
                putBoolean("isValid", data.isValid)
                putDouble("time", data.time.time.toDouble())
            }
            is OfflinePincode -> Arguments.createMap().apply {
                putInt("password", data.password)
            }
            else -> Arguments.createMap().apply {
                putString("message", data?.toString())
            }
        }
    }

    // ── Utility methods exposed to JS ────────────────────────────────────────

    /**
     * Generate the superAdminId from a BLE MAC address: non-digit characters of the
     * last part of the MAC are replaced by their character codes and up to 8
     * characters of the resulting number string are returned.
     */
    private fun generateSuperAdminIdInternal(mac: String): String {
        val trimmed = mac.trim()
        // A blank or whitespace-only MAC yields an empty string.
        if (trimmed.isEmpty()) return ""
        // Takes the last 11 characters (the last four octets with colons) and removes the colons,
        // e.g. "01:23:45:67:89:AB" gives "456789AB".
        val subMac = trimmed.takeLast(11).replace(":", "")
        val sb = StringBuilder()
        for (i in subMac.indices) {
            val digit = subMac[i].digitToIntOrNull()
            if (digit != null && digit in 0..9 && subMac[i] != ' ') {
                sb.append(subMac[i])
            } else {
                // Letters become their character codes, so for "456789AB" the digits stay and
                // A→65, B→66, giving "4567896566".
                sb.append(subMac[i].code)
            }
        }
        val numberString = sb.toString()
        // The window is set by the length of subMac, not of numberString: for "456789AB" start is
        // 0 and end is min(8, 10) = 8, giving "45678965".
        val start = (subMac.length - 8).coerceAtLeast(0)
        val end = subMac.length.coerceAtMost(numberString.length)
        // When the window is empty the whole number string is returned.
        return if (end > start) numberString.substring(start, end) else numberString
    }

    /**
     * Exposed to JS: generate the superAdminId from a BLE MAC address.
     */
    @ReactMethod
    fun generateSuperAdminId(mac: String, promise: Promise) {
        try {
            promise.resolve(generateSuperAdminIdInternal(mac))
        } catch (e: Throwable) {
            promise.reject("SUPER_ADMIN_ERROR", e.message, e)
        }
    }

    /**
     * Exposed to JS: generate a random prime basecode using LockUtil.randomPrime().
     * Returns the result of the SDK's own prime generator.
     */
    @ReactMethod
    fun generateRandomBasecode(promise: Promise) {
        try {
            // The result is the SDK's value as is and can be passed to setLockParams or as a
            // per-command basecode.
            val prime = LockUtil.randomPrime()
            promise.resolve(prime)
        } catch (e: Throwable) {
            promise.reject("BASECODE_ERROR", e.message, e)
        }
    }

    // ── React Native event emitter helper ───────────────────────────────────

    private fun sendEvent(eventName: String, params: WritableMap?) {
        // Events go to every JS listener of that name; a null params map is sent as an event with
        // no data.
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Runs when the React instance is torn down, so a scan or GATT link does not outlive the JS
     * side.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        try {
            // Scan is stopped before the connection is closed; any error is ignored so teardown
            // always finishes.
            stopScanInternal()
            disconnectInternal()
        } catch (_: Throwable) {
            // ignore
        }
    }
}
