/*
 * Gson serializer that writes a BluetoothDevice as a JSON object with its address and name.
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothDevice
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class DeviceSerializer : JsonSerializer<BluetoothDevice> {
    override fun serialize(device: BluetoothDevice, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        json.addProperty("adress", device.address)
        // A null device name is stored by addProperty as JSON null.
        json.addProperty("name", device.name)
        return json
    }
}
