/*
 * Serializes a GATT characteristic for Gson into a JSON object holding its UUID string and a
 * "properties" object of capability flags. Each flag is a mask ANDed with one Android constant, so
 * the values are integers rather than booleans: zero means absent and nonzero means present.
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothGattCharacteristic

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class CharacteristicSerializer : JsonSerializer<BluetoothGattCharacteristic> {
    override fun serialize(
        characteristic: BluetoothGattCharacteristic,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val json = JsonObject()

        // properties is added before uuid, which fixes the key order in the output.
        json.add("properties", serializeProperties(characteristic))
        json.addProperty("uuid", characteristic.uuid.toString())

        return json
    }

    private fun serializeProperties(characteristic: BluetoothGattCharacteristic): JsonObject {
        return JsonObject().apply {
            // Example: properties 0x0A (read and write) gives "read": 2 and "write": 8, with 0 for
            // broadcast, notify and the other property flags.
            this.addProperty("broadcast", characteristic.properties and BluetoothGattCharacteristic.PROPERTY_BROADCAST)
            this.addProperty("read", characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ)
            this.addProperty(
                "writeWithoutResponse",
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
            )
            this.addProperty("write", characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE)
            this.addProperty("notify", characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY)
            this.addProperty("indicate", characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE)
            this.addProperty(
                "authenticatedSignedWrites",
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE
            )
            this.addProperty(
                "extendedProperties",
                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS
            )
            // The last two entries are taken from the permissions mask rather than properties,
            // both with PERMISSION_READ_ENCRYPTED.
            this.addProperty(
                "notifyEncryptionRequired",
                characteristic.permissions and BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
            )
            this.addProperty(
                "indicateEncryptionRequired",
                characteristic.permissions and BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
            )
        }
    }
}
