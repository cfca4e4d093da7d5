/*
 * Forwards Android Bluetooth adapter state changes to the WebBluetoothProtocol as ON or OFF
 * statuses. A caller registers the inner receiver with start and removes it with stop, using the
 * same context. Between those calls, each adapter state broadcast is mapped to a status and sent
 * on.
 */
package com.cyroren.library.webble

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

internal class BluetoothStatusListener(private val webBluetoothProtocol: WebBluetoothProtocol) {
    private val broadcastReceiver = BluetoothBroadcastReceiver()

    fun start(context: Context) {
        context.registerReceiver(broadcastReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    fun stop(context: Context) {
        // unregisterReceiver throws when the receiver is not registered, so wrapping it lets stop
        // run twice or before start.
        runCatching { context.unregisterReceiver(broadcastReceiver) }
    }

    private inner class BluetoothBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                // Turning off is reported as OFF at once, but turning on is reported only on
                // reaching ON; the ERROR default matches no branch.
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF -> {
                    webBluetoothProtocol.sendBluetoothStatus(BluetoothStatus.OFF)
                }

                BluetoothAdapter.STATE_ON -> {
                    webBluetoothProtocol.sendBluetoothStatus(BluetoothStatus.ON)
                }
            }
        }

    }
}
