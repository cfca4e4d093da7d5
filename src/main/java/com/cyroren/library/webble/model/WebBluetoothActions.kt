/*
 * Handles the Web Bluetooth actions that a request can name, each bound by its annotation and
 * taking the request's JSON data. The two request methods read service UUIDs from the request
 * filters, ask for permission, scan, and then save each device found in the shared repository.
 * When permission is refused they report an UNAUTHORIZED status instead of scanning. The lookup
 * methods return objects for later steps: a saved device chosen by id, or the one BluetoothActions
 * instance this class builds with the same context, repository and protocol.
 */
package com.cyroren.library.webble.model

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.cyroren.library.webble.BluetoothStatus
import com.cyroren.library.webble.WebBluetoothProtocol
import com.cyroren.library.webble.annotation.WebBluetoothActionName
import no.nordicsemi.android.support.v18.scanner.ScanResult

class WebBluetoothActions(
    private val context: Context,
    private val webBluetoothDeviceRepository: WebBluetoothDeviceRepository,
    private val webBluetoothProtocol: WebBluetoothProtocol
) {

    /**
     * Built once and handed out by getBluetoothActions, so every "bluetooth" step reaches the same
     * instance.
     */
    private val bluetoothActions = BluetoothActions(context, webBluetoothDeviceRepository, webBluetoothProtocol)

    @WebBluetoothActionName(actionName = "requestDevice")
    suspend fun requestDevice(
        data: JsonObject
    ): ScanResult? {
        // Only the first service of each filter is kept, and any filter without one is dropped, so
        // [{"services":["a","b"]},{"name":"x"}] gives ["a"]. A malformed shape makes a Gson
        // accessor throw, which runCatching turns into an empty list rather than a failed request.
        val filterServiceUUIDs = kotlin.runCatching {
            data.get("filters")?.asJsonArray?.map {
                it.asJsonObject?.get("services")?.asJsonArray?.firstOrNull()?.asString
            }?.mapNotNull { it }
        }.getOrNull().orEmpty()

        val isAuthorized = BluetoothScanner.askPermissionIfNecessary(context = context)
        return if (isAuthorized) {
            Log.d(this::class.java.simpleName, "Requesting device with service $filterServiceUUIDs")
            // apply returns the scan result unchanged after saving its device; a null scan result
            // skips the save and is returned as null.
            BluetoothScanner.scanForBleDevice(service = filterServiceUUIDs)?.apply {
                webBluetoothDeviceRepository.save(device = BleDevice(context = context, webBluetoothProtocol = webBluetoothProtocol, device = device))
            }
        } else {
            webBluetoothProtocol.sendBluetoothStatus(status = BluetoothStatus.UNAUTHORIZED)
            null
        }
    }

    @WebBluetoothActionName(actionName = "requestDevices")
    suspend fun requestDevices(
        data: JsonObject
    ) {
        val filterServiceUUIDs = kotlin.runCatching {
            data.get("filters")?.asJsonArray?.map {
                it.asJsonObject?.get("services")?.asJsonArray?.firstOrNull()?.asString
            }?.mapNotNull { it }
        }.getOrNull().orEmpty()

        val isAuthorized = BluetoothScanner.askPermissionIfNecessary(context = context)
        if (isAuthorized) {
            Log.d(this::class.java.simpleName, "Requesting device with service $filterServiceUUIDs")
            // The callback runs once per scanned result, so each device is saved and pushed to the
            // protocol as it is found rather than returned.
            BluetoothScanner.scanForBleDevices(service = filterServiceUUIDs) {
                // save result in repository
                webBluetoothDeviceRepository.save(device = BleDevice(context = context, webBluetoothProtocol = webBluetoothProtocol, device = it.device))
                // Built with the same serializers the resolver uses, so scanned results are
                // serialized the same way as returned values.
                val gson = GsonBuilder().registerWebBluetoothSerializers().create()
                val json = gson.toJson(it)
                webBluetoothProtocol.sendBleDeviceScanned(json)
            }
        } else {
            webBluetoothProtocol.sendBluetoothStatus(status = BluetoothStatus.UNAUTHORIZED)
        }
    }

    @WebBluetoothActionName(actionName = "device")
    suspend fun getDevice(
        data: JsonObject
    ): BleDevice {
        // A missing deviceId fails here before any lookup; an unknown id fails on the next line,
        // so null is never returned.
        val targetDeviceId = data.get("deviceId")?.asString ?: throw IllegalArgumentException("deviceId field is missing")
        return webBluetoothDeviceRepository.findBleDeviceWithAddress(targetDeviceId)
            ?: throw IllegalArgumentException("device with deviceId : $targetDeviceId doesn't exists...")
    }

    @WebBluetoothActionName(actionName = "bluetooth")
    suspend fun getBluetoothActions(
        data: JsonObject
    ): BluetoothActions {
        // The data argument is ignored; returning this object lets the resolver look up the next
        // action name on BluetoothActions.
        return bluetoothActions
    }
}
