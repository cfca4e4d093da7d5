/*
 * Serializes a Nordic scanner ScanResult into a device JSON object with advertising details under
 * adData. serializeAdData gets manufacturer data from getManufacturerData, which splits the raw
 * advertising bytes into AdRecord entries with parse and takes the first of type
 * MANUFACTURER_DATA.
 */
package com.cyroren.library.webble.model

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import no.nordicsemi.android.support.v18.scanner.ScanRecord
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.lang.reflect.Type

class ScanResultSerializer : JsonSerializer<ScanResult> {

    override fun serialize(scanResult: ScanResult, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val deviceRecord = scanResult.scanRecord

        // False when the scan has no record; otherwise true when the advertised flags share a bit
        // with BLE_ONLY_MASK.
        val bleOnly = deviceRecord != null && (deviceRecord.advertiseFlags and BLE_ONLY_MASK) != 0

        val json = JsonObject()
        json.addProperty("id", scanResult.device.address)
        json.addProperty("name", scanResult.device.name)
        json.addProperty("bleOnly", bleOnly)
        json.add("adData", serializeAdData(scanResult))
        json.addProperty("deviceClass", scanResult.device.bluetoothClass.deviceClass)

        // Vendor and product fields are always written as 0, and uuids as an empty array.
        json.addProperty("vendorIDSource", 0)
        json.addProperty("vendorID", 0)
        json.addProperty("productID", 0)
        json.addProperty("productVersion", 0)
        json.add("uuids", JsonArray())

        return json
    }

    private fun serializeAdData(scanResult: ScanResult): JsonObject {
        val json = JsonObject()

        json.addProperty("txPower", scanResult.txPower)
        // RSSI is written as a string while txPower stays numeric.
        json.addProperty("rssi", scanResult.rssi.toString())

        val gson = Gson()
        // A missing record or manufacturer entry gives JSON null; otherwise Gson writes the bytes
        // as a number array.
        json.add("manufacturerData", gson.toJsonTree(scanResult.scanRecord?.getManufacturerData()))

        val serviceData = JsonArray()
        // Only the service UUIDs are kept; the data under each key is dropped.
        scanResult.scanRecord?.serviceData?.forEach {
            serviceData.add(it.key.uuid.toString())
        }

        json.add("serviceData", serviceData)
        return json
    }

    private fun ScanRecord.getManufacturerData(): ByteArray? {
        val manufacturerData = this.parse().firstOrNull { it.type == MANUFACTURER_DATA }
        return manufacturerData?.data
    }

    // Splits the raw advertising payload into (length, type, data) records
    private fun ScanRecord.parse(): List<AdRecord> {
        val recordBytes = this.bytes ?: return listOf()

        val records = mutableListOf<AdRecord>()

        var pointer = 0
        while (pointer < recordBytes.size) {
            val length = recordBytes[pointer++].toInt()
            // Stops on a zero length, a length byte above 127 (read as negative), or a record
            // running past the array.
            if (length <= 0 || pointer + length > recordBytes.size) {
                break
            }

            val type = recordBytes[pointer]
            if (type == 0.toByte()) {
                break
            }

            // Length counts the type byte plus data: bytes 2,1,6 give type 1, data [6], and
            // pointer moves from 1 to 3.
            val data = recordBytes.copyOfRange(pointer + 1, pointer + length).apply { pointer += length }

            records.add(AdRecord(length, type, data))
        }

        return records
    }

    companion object {
        private const val BLE_ONLY_MASK = 4

        const val MANUFACTURER_DATA = 255.toByte()
    }

    private class AdRecord(
            var length: Int,
            var type: Byte,
            var data: ByteArray
    )

}
