/*
 * On each broadcast, reads the device and optional RSSI from the intent and passes them, with the
 * receiver itself, to the constructor's callback.
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RequestDeviceBroadCastReceiver(val callback: (BroadcastReceiver, BluetoothDevice, Short?) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Throws if the intent has no device extra.
        val device: BluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)!!
        val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, -1)

        // -1 is the default when no RSSI extra exists, so it, and a real reading of -1, reach the
        // callback as null.
        callback.invoke(this,
                device,
                if (rssi.toInt() != -1) rssi else null)
    }
}
