/*
 * Wraps Android Bluetooth device discovery in suspending calls that each give up after 30 seconds.
 * askPermissionIfNecessary checks or requests fine location. The two BLE scans build one
 * service-UUID filter per string and run a low-latency scan through the Nordic compat scanner. The
 * classic scan registers a broadcast receiver for found devices and matches their names against
 * regexes. Each scan's cancellation handler stops scanning, so a timeout cleans up, and
 * runCatching swallows the timeout and other failures, giving null or a plain return.
 */
package com.cyroren.library.webble.model

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import com.cyroren.library.webble.helper.requestPermissions
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

object BluetoothScanner {

    /**
     * Each scan stops after 30 s.
     */
    private const val TIMEOUT_SCAN_MS: Long = 30 * 1000

    /**
     * Returns true at once when fine location is already granted. Otherwise it requests it and
     * returns true only if the result map marks it granted, so a null map yields false.
     */
    suspend fun askPermissionIfNecessary(context: Context): Boolean {
        val needed = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        if (needed == PackageManager.PERMISSION_GRANTED) return true
        val results = context.requestPermissions(permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        return results?.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Suspends until the first matching advertisement, stops the scan from inside the callback and
     * resumes with that result. On timeout, withTimeout cancels the continuation, the cancellation
     * handler stops the scan, and runCatching turns the exception into null.
     */
    suspend fun scanForBleDevice(service: List<String>): ScanResult? {
        val bluetoothLeScanner = BluetoothLeScannerCompat.getScanner()
        return runCatching {
            withTimeout(TIMEOUT_SCAN_MS) {
                suspendCancellableCoroutine { cont ->
                    val scanFilter = service.map { getFilter(it) }
                    // An empty service list gives null filters, so the scan reports every nearby
                    // device instead of none.
                    val filters = if (scanFilter.isEmpty()) null else scanFilter
                    val scanSettings = getScanSettings()

                    val scanCallback = object : ScanCallback() {
                        override fun onScanResult(callbackType: Int, result: ScanResult) {
                            Log.d(javaClass.simpleName, "device found: ${result.device.name} : ${result.device.address}")
                            bluetoothLeScanner.stopScan(this)
                            cont.resume(result)
                        }
                    }
                    // Runs on timeout or caller cancellation. Besides the callback above, this is
                    // the only place the scan is stopped.
                    cont.invokeOnCancellation { runCatching { bluetoothLeScanner.stopScan(scanCallback) } }

                    bluetoothLeScanner.startScan(filters, scanSettings, scanCallback)
                }
            }
        }.getOrNull()
    }

    /**
     * Never resumes its continuation, so it keeps forwarding each result to onScanResult until the
     * 30 s timeout or caller cancellation. The exception is then swallowed and the function
     * returns normally.
     */
    suspend fun scanForBleDevices(service: List<String>, onScanResult: (ScanResult) -> Unit) {
        val bluetoothLeScanner = BluetoothLeScannerCompat.getScanner()
        runCatching {
            withTimeout(TIMEOUT_SCAN_MS) {
                suspendCancellableCoroutine<ScanResult> { cont ->
                    val scanFilter = service.map { getFilter(it) }
                    val filters = if (scanFilter.isEmpty()) null else scanFilter
                    val scanSettings = getScanSettings()

                    val scanCallback = object : ScanCallback() {
                        override fun onScanResult(callbackType: Int, result: ScanResult) {
                            Log.d(javaClass.simpleName, "device found: ${result.device.name} : ${result.device.address}")
                            onScanResult.invoke(result)
                        }
                    }
                    cont.invokeOnCancellation { runCatching { bluetoothLeScanner.stopScan(scanCallback) } }
                    bluetoothLeScanner.startScan(filters, scanSettings, scanCallback)
                }
            }
        }
    }

    /**
     * Each ACTION_FOUND broadcast is checked for a classic or dual device type and a name matching
     * any regex. The first match unregisters the receiver, cancels discovery and is returned,
     * while a timeout yields null.
     */
    suspend fun scanForBluetoothDevice(context: Context, deviceNamesRegex: List<String>): BluetoothDevice? {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter

        return runCatching {
            withTimeout(TIMEOUT_SCAN_MS) {
                suspendCancellableCoroutine { cont ->

                    val dynamicReceiver = RequestDeviceBroadCastReceiver { broadcastReceiver, device, _ ->
                        val isBluetooth = device.type == BluetoothDevice.DEVICE_TYPE_CLASSIC || device.type == BluetoothDevice.DEVICE_TYPE_DUAL
                        Log.d(javaClass.simpleName, "device found: ${device.name} : ${device.address} : isBluetooth $isBluetooth")
                        if (isBluetooth && isNameCorresponding(device, deviceNamesRegex)) {
                            context.unregisterReceiver(broadcastReceiver)
                            bluetoothAdapter.cancelDiscovery()
                            cont.resume(device)
                        }
                    }

                    // Wrapped in runCatching because unregisterReceiver can throw when the
                    // receiver was already removed after a match.
                    cont.invokeOnCancellation {
                        runCatching {
                            context.unregisterReceiver(dynamicReceiver)
                            bluetoothAdapter.cancelDiscovery()
                        }
                    }

                    // Register for broadcasts when a device is discovered.
                    val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
                    context.registerReceiver(dynamicReceiver, filter)

                    bluetoothAdapter.startDiscovery()
                }
            }
        }.getOrNull()
    }

    /**
     * ParcelUuid.fromString throws on a malformed UUID string. Inside a scan this is caught by
     * runCatching, so that scan returns null or nothing.
     */
    private fun getFilter(service: String): ScanFilter =
        ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service)).build()

    private fun getScanSettings(): ScanSettings =
        ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setLegacy(false)
            .setUseHardwareBatchingIfSupported(true)
            .setReportDelay(0) // report each device instantly (vs storing results and sending them as a batch)
            .build()

    /**
     * Each string is compiled as a regex that must match the whole name, so "Cam.*" matches
     * "Camera01" but "Cam" does not. A null name never matches, and an empty list matches no
     * device.
     */
    private fun isNameCorresponding(device: BluetoothDevice, deviceNamesRegex: List<String>): Boolean = deviceNamesRegex.any {
        device.name?.matches(Regex(it)) == true
    }
}
