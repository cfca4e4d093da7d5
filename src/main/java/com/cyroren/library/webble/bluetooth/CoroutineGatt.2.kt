package com.cyroren.library.webble.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

private const val TIMEOUT_BLE_CONNECT_MS = 30_000L
private const val TIMEOUT_BLE_ACTION_MS = 10_000L
private const val RETRY_TIMES = 3

internal suspend fun BluetoothDevice.openGattWithRetry(context: Context): CoroutineGatt {
    // Up to three attempts of at most 30 s each, so a device that never answers gives up after
    // about 90 s with a GattException.
    for (attempt in 0 until RETRY_TIMES) {
        try {
            return openGatt(context)
        } catch (e: Throwable) {
            Log.w(javaClass.name, e)
        }
    }
    throw GattException("Gatt connection failed $RETRY_TIMES times...")
}

@Synchronized
internal suspend fun BluetoothDevice.openGatt(context: Context): CoroutineGatt {
    val gatt = CoroutineGatt()
    withContext(Dispatchers.Main) {
        withTimeout(TIMEOUT_BLE_CONNECT_MS) {
            suspendCancellableCoroutine<Unit> { cont ->
                gatt.setOnConnectionStateChangeListener { bleGatt, status, newState ->
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // The listener is cleared before resuming so a later state change
                            // cannot resume the same continuation twice.
                            gatt.setOnConnectionStateChangeListener(null)
                            if (status == GATT_SUCCESS) {
                                // The handle is stored only on a successful connect; a failed one
                                // is closed instead.
                                gatt.gatt = bleGatt
                                cont.resume(Unit)
                            } else {
                                bleGatt.close()
                                cont.resumeWithException(GattException("Gatt connection failed with status $status"))
                            }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            bleGatt.close()
                            gatt.setOnConnectionStateChangeListener(null)
                            cont.resumeWithException(GattException("Gatt connection failed : state disconnected"))
                        }
                    }
                }
                startOpenGatt(context, this@openGatt, gatt)
            }
        }
    }
    return gatt
}

// Requests the LE transport on API levels that support choosing it.
private fun startOpenGatt(context: Context, bluetoothDevice: BluetoothDevice, gattCallback: BluetoothGattCallback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // autoConnect is false, so this is a direct connection attempt bounded by the timeout
        // above.
        bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    } else {
        bluetoothDevice.connectGatt(context, false, gattCallback)
    }
}
