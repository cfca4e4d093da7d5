/*
 * Keeps an in-memory list of devices where saving replaces any earlier entry with the same
 * address, with lookups by address and subtype.
 */
package com.cyroren.library.webble.model

class WebBluetoothDeviceRepository(private var devices: MutableList<WebBluetoothDevice> = mutableListOf()) {

    fun save(device: WebBluetoothDevice) {
        // Ensure there isn't already a device with this address
        devices.removeAll { it.address == device.address }
        devices.add(device)
    }

    fun findBleDeviceWithAddress(address: String): BleDevice? {
        // findLast returns the most recently added match; a device of the other subtype at that
        // address yields null.
        return devices.filterIsInstance<BleDevice>().findLast { it.address == address }
    }

    fun findBluetoothDeviceWithAddress(address: String): BluetoothDevice? {
        return devices.filterIsInstance<BluetoothDevice>().findLast { it.address == address }
    }

    fun clearAll() {
        // Each device is told to disconnect before the list drops it.
        devices.forEach { it.disconnect() }
        devices.clear()
    }
}
