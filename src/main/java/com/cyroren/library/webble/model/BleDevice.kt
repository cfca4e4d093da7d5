/*
 * Wraps one Android BluetoothDevice as a set of actions, each tagged with a WebBluetoothActionName
 * and taking a JsonObject request. connect must run first: it opens the GATT connection, sets the
 * write chunk size and bonds the device, then stores the CoroutineGatt that every other action
 * reaches through getConnectedGatt. Service and characteristic lookups match UUID strings against
 * the services the connection reports, and writes send Base64-decoded bytes in chunks.
 * Characteristic changes and loss of connection go back to WebBluetoothProtocol as events keyed by
 * the device address.
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Base64
import com.google.gson.JsonObject
import com.cyroren.library.webble.WebBluetoothProtocol
import com.cyroren.library.webble.annotation.WebBluetoothActionName
import com.cyroren.library.webble.bluetooth.CoroutineGatt
import com.cyroren.library.webble.bluetooth.bond
import com.cyroren.library.webble.bluetooth.openGattWithRetry
import java.util.UUID

class BleDevice(
    private val context: Context,
    private val webBluetoothProtocol: WebBluetoothProtocol,
    private val device: BluetoothDevice
) : WebBluetoothDevice {
    companion object {
        private const val PHONE_MTU = 512
        /**
         * Subtracted from the MTU the connection grants to size each write chunk, so a grant of
         * 512 gives 509-byte chunks.
         */
        private const val BLE_HEADER = 3
    }

    /**
     * Null until connect succeeds, and null again after disconnect or after a state change other
     * than connected.
     */
    private var gatt: CoroutineGatt? = null
    override val address: String = device.address
    /**
     * Chunk size used by write, set from the MTU request during connect.
     */
    private var mtu = PHONE_MTU

    /**
     * Every action except connect and disconnect reaches the connection through here, so calling
     * them before connect fails with IllegalStateException.
     */
    private fun getConnectedGatt(): CoroutineGatt {
        return gatt ?: throw IllegalStateException("Gatt is not connected yet...")
    }

    @Suppress
    @WebBluetoothActionName("connectGATT")
    suspend fun connect(data: JsonObject) {
        // Already connected: the open connection is kept.
        if (gatt != null) return
        gatt = device.openGattWithRetry(context = context)
        try {
            mtu = getConnectedGatt().requestMtu(PHONE_MTU) - BLE_HEADER
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                device.bond(context = context)
            }
        } catch (e: Throwable) {
            // A failed setup closes the connection it opened.
            gatt?.gatt?.close()
            gatt = null
            throw e
        }
        // The state listener is attached only after the MTU request and bonding succeed, so it is
        // never registered for a connection whose setup failed.
        getConnectedGatt().setOnConnectionStateChangeListener(this::onConnectionStateChanged)
    }

    @Suppress
    @WebBluetoothActionName("getPrimaryServices")
    suspend fun getServices(data: JsonObject): List<BluetoothGattService> {
        return getConnectedGatt().getServices()
    }

    @Suppress
    @WebBluetoothActionName("getPrimaryService")
    suspend fun getService(data: JsonObject): List<BluetoothGattService> {
        // Ignores data and returns the same full list as getServices.
        return getServices(data)
    }

    @Suppress
    @WebBluetoothActionName("getCharacteristics")
    suspend fun getCharacteristics(data: JsonObject): List<BluetoothGattCharacteristic > {
        val serviceUuid = data["serviceUUID"]?.asString ?: throw IllegalArgumentException("serviceUUID field is absent !")
        // Service UUIDs are compared as strings against UUID.toString(), which is lowercase, so
        // serviceUUID must be sent in that form; the first matching service is used.
        return getConnectedGatt().getServices().firstOrNull { it.uuid.toString() == serviceUuid}?.characteristics
            ?: throw IllegalStateException("Couldn't get characteristics for service $serviceUuid")
    }

    @Suppress
    @WebBluetoothActionName("getCharacteristic")
    suspend fun getCharacteristic(data: JsonObject): BluetoothGattCharacteristic {
        val serviceId = data["serviceUUID"]?.asString ?: throw IllegalArgumentException("serviceUUID field is absent !")
        val characteristicUuid = data["characteristicUUID"]?.asString ?: throw IllegalArgumentException("characteristicUUID field is absent !")
        return getCharacteristic(serviceId, characteristicUuid)
    }

    @Suppress
    @WebBluetoothActionName("startNotifications")
    suspend fun startNotifications(data: JsonObject) {
        val serviceId = data["serviceUUID"]?.asString ?: throw IllegalArgumentException("serviceUUID field is absent !")
        val characteristicUuid = data["characteristicUUID"]?.asString ?: throw IllegalArgumentException("characteristicUUID field is absent !")
        val characteristic = getCharacteristic(serviceId, characteristicUuid)
        // The change listener is registered before notifications start, and each change is
        // forwarded through onCharacteristicChanged.
        getConnectedGatt().setOnCharacteristicChangedListener(this::onCharacteristicChanged)
        getConnectedGatt().startNotification(characteristic)
    }

    @Suppress
    @WebBluetoothActionName("writeCharacteristicValue")
    suspend fun write(data: JsonObject) {
        val serviceId = data["serviceUUID"]?.asString ?: throw IllegalArgumentException("serviceUUID field is absent !")
        val characteristicUuid = data["characteristicUUID"]?.asString ?: throw IllegalArgumentException("characteristicUUID field is absent !")
        val value = data["value"]?.asString ?: throw IllegalArgumentException("value field is absent !")
        val characteristic = getCharacteristic(serviceId, characteristicUuid)
        // Write mechanism
        // write data on a characteristic has to be chuncked if the characteristic doesn't handle it
        Base64.decode(value, Base64.NO_WRAP).run {
            // Example: with mtu 509, 1200 decoded bytes are written in order as chunks of 509, 509
            // and 182 bytes. An empty value writes nothing.
            for (idx in indices step mtu) {
                val chunk = copyOfRange(idx, minOf(idx+mtu, size))
                getConnectedGatt().write(characteristic, chunk)
            }
        }
    }

    @Suppress
    @WebBluetoothActionName("disconnectGATT")
    suspend fun disconnect(data: JsonObject) {
        disconnect()
    }

    override fun disconnect() {
        // The BluetoothGatt is not closed here; onConnectionStateChanged closes the one it is
        // handed when the state leaves connected.
        gatt?.disconnect()
        gatt = null
    }

    private fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        // Values are Base64-encoded with NO_WRAP, the same encoding that write decodes.
        webBluetoothProtocol.sendBleEvent(
            deviceId = device.address,
            uuid = characteristic.uuid.toString(),
            value = Base64.encodeToString(characteristic.value, Base64.NO_WRAP)
        )
    }

    private fun onConnectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Any state other than connected closes this BluetoothGatt, forgets it and reports a
        // disconnect for the device address.
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            gatt.close()
            this.gatt = null
            webBluetoothProtocol.sendDisconnectEvent(device.address)
        }
    }

    internal suspend fun getCharacteristic(serviceId: String, characteristicUuid: String): BluetoothGattCharacteristic {
        // UUID.fromString throws IllegalArgumentException for a malformed characteristicUuid. A
        // missing service or a missing characteristic throws IllegalStateException instead.
        return getConnectedGatt().getServices().firstOrNull { it.uuid.toString() == serviceId}?.getCharacteristic(UUID.fromString(characteristicUuid))
            ?: throw IllegalStateException("Couldn't get characteristics $characteristicUuid for service $serviceId")
    }
}
