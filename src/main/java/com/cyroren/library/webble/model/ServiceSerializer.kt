/*
 * Serializes a GATT service as a bare JSON string holding its UUID, not as an object, wherever the
 * registered builder meets one.
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothGattService
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class ServiceSerializer : JsonSerializer<BluetoothGattService> {
    override fun serialize(service: BluetoothGattService, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return JsonPrimitive(service.uuid.toString())
    }
}
