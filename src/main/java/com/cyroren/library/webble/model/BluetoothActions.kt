/*
 * Maps JSON action payloads onto device discovery and lookup. "scan" checks permission, scans for
 * a device matching the requested names and saves a wrapper for it in the repository. "device"
 * returns a saved wrapper by its address, so it only succeeds after a scan has saved that device.
 */
package com.cyroren.library.webble.model

import android.content.Context
import android.util.Log

import com.google.gson.JsonObject
import com.cyroren.library.webble.BluetoothStatus
import com.cyroren.library.webble.WebBluetoothProtocol
import com.cyroren.library.webble.annotation.WebBluetoothActionName

class BluetoothActions(
    private val context: Context,
    private val webBluetoothDeviceRepository: WebBluetoothDeviceRepository,
    private val webBluetoothProtocol: WebBluetoothProtocol
) {

    @WebBluetoothActionName(actionName = "scan")
    suspend fun requestDevice(data: JsonObject): android.bluetooth.BluetoothDevice? {
        // A missing or malformed filter, or any filter without a name, makes this lookup throw, so
        // the name list falls back to empty.
        val names = runCatching {
            data["filters"]?.asJsonArray?.mapNotNull { it.asJsonObject["name"].asString }
        }.getOrNull() ?: emptyList<String>()


        if (!BluetoothScanner.askPermissionIfNecessary(context)) {
            webBluetoothProtocol.sendBluetoothStatus(BluetoothStatus.UNAUTHORIZED)
            return null
        }

        Log.d(this::class.java.simpleName, "Requesting device with names $names")
        // A null scan result saves nothing and returns null.
        return BluetoothScanner.scanForBluetoothDevice(context, names)?.let {
            webBluetoothDeviceRepository.save(BluetoothDevice(context, it, webBluetoothProtocol))
            it
        }
    }

    @WebBluetoothActionName(actionName = "device")
    suspend fun getDevice(data: JsonObject): BluetoothDevice {
        val deviceId = data["deviceId"]?.asString ?: throw IllegalArgumentException("deviceId field is missing")

        return webBluetoothDeviceRepository.findBluetoothDeviceWithAddress(deviceId)
            ?: throw IllegalArgumentException("device with deviceId : $deviceId doesn't exists...")
    }
}
