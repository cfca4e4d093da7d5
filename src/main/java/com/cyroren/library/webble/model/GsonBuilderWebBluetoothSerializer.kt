/*
 * Registers the device, scan result, GATT service and GATT characteristic serializers on a
 * GsonBuilder and returns the same builder, so it chains and must run before create().
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.google.gson.GsonBuilder
import no.nordicsemi.android.support.v18.scanner.ScanResult

fun GsonBuilder.registerWebBluetoothSerializers(): GsonBuilder {
    registerTypeAdapter(BluetoothDevice::class.java, DeviceSerializer())
    registerTypeAdapter(ScanResult::class.java, ScanResultSerializer())
    registerTypeAdapter(BluetoothGattService::class.java, ServiceSerializer())
    registerTypeAdapter(BluetoothGattCharacteristic::class.java, CharacteristicSerializer())

    return this
}
