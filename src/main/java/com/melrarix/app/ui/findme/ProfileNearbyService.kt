/*
 * Makes this device and nearby devices discoverable to each other over Bluetooth LE by advertising
 * a small payload while scanning for the same payload from others, and publishes the result as
 * state flows. start resets the published state, restarts advertising and scanning, and marks the
 * service ACTIVE, while stop tears both down and returns to IDLE. Each scan result is parsed from
 * its service data, or from a hex-encoded device name when service data is absent, and then passed
 * to handleDiscovery. handleDiscovery marks a peer as near on a strong signal and arms a one-shot
 * timer to clear it once the signal weakens. handleDiscovery and the timer task both lock the
 * instance, because they change the same fields from different threads.
 */
package com.melrarix.app.ui.findme

import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.random.Random

class ProfileNearbyService(context: Context) {
    enum class State {
        IDLE,
        ACTIVE,
        ERROR
    }

    private val appContext = context.applicationContext
    private val bluetoothManager =
        appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /**
     * Key for the service data in both the advertisement and the scan lookup, so both devices must
     * use the same value.
     */
    private val serviceUuid = ParcelUuid(
        UUID.fromString("D5F0B9C6-4B5B-4A35-9A1C-8FA7C0C8B3B1")
    )
    /**
     * Device names starting with this prefix are read as a hex payload; the name is uppercased
     * first, so the match ignores case.
     */
    private val localNamePrefix = "KSTY"
    /**
     * First byte of every payload; parsePayload rejects data that starts with any other value.
     */
    private val payloadVersion: Byte = 0x01

    private val _state = MutableStateFlow(State.IDLE)
    val state = _state.asStateFlow()

    private val _nearbyUserId = MutableStateFlow<Int?>(null)
    val nearbyUserId = _nearbyUserId.asStateFlow()

    private val _isNear = MutableStateFlow(false)
    val isNear = _isNear.asStateFlow()

    private val _lastRssi = MutableStateFlow<Int?>(null)
    val lastRssi = _lastRssi.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(null)
    val lastError = _lastError.asStateFlow()

    /**
     * Used to ignore this device's own advertisements when they show up in scan results.
     */
    private var ownUserId: Int = 0
    private var ownToken: Int = 0
    /**
     * Non-null only while a clear is pending; handleDiscovery checks for null so it does not arm a
     * second clear for the same peer.
     */
    private var clearTimer: Timer? = null

    /**
     * The adapter is looked up again on each access, so this is null when there is no Bluetooth
     * manager or adapter.
     */
    private val advertiser: BluetoothLeAdvertiser?
        get() = bluetoothManager?.adapter?.bluetoothLeAdvertiser

    private val scanner: BluetoothLeScanner?
        get() = bluetoothManager?.adapter?.bluetoothLeScanner

    /**
     * Only start failures are handled: each one moves the service to ERROR with a message chosen
     * by error code.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            reportError(
                when (errorCode) {
                    ADVERTISE_FAILED_DATA_TOO_LARGE -> "Не удалось запустить Nearby: слишком большой пакет."
                    ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "Bluetooth LE недоступен на этом устройстве."
                    else -> "Не удалось запустить Bluetooth Nearby."
                }
            )
        }
    }

    /**
     * The same instance is passed to startScan and stopScan, so a later stop or restart matches
     * this registration.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanRecord = result.scanRecord
            val payload = scanRecord?.getServiceData(serviceUuid)
            val localName = parseLocalName(scanRecord?.deviceName ?: result.device.name)
            // Service data takes precedence; the advertised name is only a fallback when it is absent
            val parsed = (if (payload != null) parsePayload(payload) else localName) ?: return
            // Only the user id is used; the decoded token is ignored.
            handleDiscovery(targetUserId = parsed.first, rssi = result.rssi)
        }

        // Forwards each batched result through the single-result path so both paths are handled
        // the same way.
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { result ->
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            reportError("Не удалось запустить поиск Nearby.")
        }
    }

    /**
     * Can be called again while running, because any previous advertising and scanning is stopped
     * before they start again.
     */
    fun start(userId: Int) {
        ownUserId = userId
        // The upper bound is exclusive, so the token falls in 1..65534 and fits the two token
        // bytes of the payload.
        ownToken = Random.nextInt(1, 65535)
        clearTimer?.cancel()
        clearTimer = null
        _nearbyUserId.value = null
        _isNear.value = false
        _lastRssi.value = null
        _lastError.value = null

        val adapter = bluetoothManager?.adapter
        // With no adapter, or with Bluetooth turned off, the service reports ERROR and neither
        // advertising nor scanning starts; the state cleared above stays cleared.
        if (adapter == null || !adapter.isEnabled) {
            reportError("Bluetooth недоступен")
            return
        }

        val payload = buildPayload(userId = userId, token = ownToken)
        // Android rejects a start that reuses a callback which is still registered, so the old
        // session is stopped first.
        advertiser?.stopAdvertising(advertiseCallback)
        scanner?.stopScan(scanCallback)

        // The advertisement cannot be connected to and leaves out the device name, so it carries
        // only the service UUID and the 7-byte payload.
        advertiser?.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build(),
            AdvertiseData.Builder()
                .addServiceData(serviceUuid, payload)
                .setIncludeDeviceName(false)
                .build(),
            advertiseCallback
        )

        // No scan filters are set, so every advertisement is reported and the callback does the
        // filtering itself.
        scanner?.startScan(
            null,
            ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .build(),
            scanCallback
        )

        // Set as soon as both start calls return; a failure reported later through a callback
        // switches the state to ERROR.
        _state.value = State.ACTIVE
    }

    /**
     * Unlike start, this keeps lastError.
     */
    fun stop() {
        clearTimer?.cancel()
        clearTimer = null
        // Each stop call is wrapped on its own, so an exception from one still lets the other call
        // and the state reset run.
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
        runCatching { scanner?.stopScan(scanCallback) }
        _nearbyUserId.value = null
        _isNear.value = false
        _lastRssi.value = null
        _state.value = State.IDLE
    }

    /**
     * Neither advertising nor scanning is stopped here.
     */
    private fun reportError(message: String) {
        _lastError.value = message
        _state.value = State.ERROR
    }

    @Synchronized
    private fun handleDiscovery(targetUserId: Int, rssi: Int) {
        // Valid RSSI readings lie in [-127, 126], so a value of 127 is dropped together with
        // self-discoveries.
        if (targetUserId == ownUserId || rssi == 127) return
        _lastRssi.value = rssi

        // A reading of -50 dBm or stronger cancels any pending clear and makes this user the near
        // one. Example: -45 from user 7 replaces a near user 3.
        if (rssi >= -50) {
            clearTimer?.cancel()
            clearTimer = null
            _nearbyUserId.value = targetUserId
            _isNear.value = true
        } else if (_isNear.value && _nearbyUserId.value == targetUserId && clearTimer == null) {
            scheduleClear()
        }
    }

    private fun scheduleClear() {
        clearTimer?.cancel()
        // Each clear runs on its own Timer thread.
        clearTimer = Timer("profile-nearby-clear", false).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    synchronized(this@ProfileNearbyService) {
                        // If this timer was replaced or cancelled before the task ran, the task
                        // does nothing, so a stale clear cannot wipe a newer near status.
                        if (this@ProfileNearbyService.clearTimer !== this@apply) return
                        _nearbyUserId.value = null
                        _isNear.value = false
                        _lastRssi.value = null
                        this@ProfileNearbyService.clearTimer = null
                    }
                }
            }, 1200L)
        }
    }

    /**
     * Produces 7 bytes: the version, the user id big-endian, then the low 16 bits of the token
     * big-endian. Example: user 258 and token 1 give [01,00,00,01,02,00,01].
     */
    private fun buildPayload(userId: Int, token: Int): ByteArray =
        byteArrayOf(
            payloadVersion,
            ((userId ushr 24) and 0xFF).toByte(),
            ((userId ushr 16) and 0xFF).toByte(),
            ((userId ushr 8) and 0xFF).toByte(),
            (userId and 0xFF).toByte(),
            ((token ushr 8) and 0xFF).toByte(),
            (token and 0xFF).toByte()
        )

    private fun parsePayload(data: ByteArray): Pair<Int, Int?>? {
        // Five bytes (version plus user id) are the minimum; the token is optional and any bytes
        // past the seventh are ignored.
        if (data.size < 5 || data[0] != payloadVersion) return null
        // The 0xFF masks undo byte sign extension; for example, the byte 0x80 reads as -128 and
        // masks back to 128.
        val userId =
            ((data[1].toInt() and 0xFF) shl 24) or
                ((data[2].toInt() and 0xFF) shl 16) or
                ((data[3].toInt() and 0xFF) shl 8) or
                (data[4].toInt() and 0xFF)
        val token =
            if (data.size >= 7) {
                ((data[5].toInt() and 0xFF) shl 8) or (data[6].toInt() and 0xFF)
            } else {
                null
            }
        return userId to token
    }

    /**
     * Decodes the prefix plus at least 10 hex digits; only the first 14 are used, and an odd
     * trailing digit is dropped. Example: "ksty0100000102" gives user 258 with no token.
     */
    private fun parseLocalName(name: String?): Pair<Int, Int?>? {
        val value = name?.uppercase()?.takeIf { it.startsWith(localNamePrefix) } ?: return null
        val hex = value.removePrefix(localNamePrefix)
        if (hex.length < 10) return null
        val digits = hex.take(14)
        val bytes = ByteArray(digits.length / 2)
        for (i in bytes.indices) {
            // Any pair that is not valid hex rejects the whole name.
            bytes[i] = digits.substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte() ?: return null
        }
        return parsePayload(bytes)
    }
}
