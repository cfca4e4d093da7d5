/*
 * A device known by its address that can be told to disconnect.
 */
package com.cyroren.library.webble.model

interface WebBluetoothDevice {
    val address: String

    fun disconnect()
}
