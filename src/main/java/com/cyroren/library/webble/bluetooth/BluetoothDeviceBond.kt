/*
 * Turns bonding, which Android reports only through broadcasts, into one suspending call. A
 * receiver registered for bond-state changes resumes the coroutine when this device reaches bonded
 * or falls back to none, and createBond starts the process. The receiver is unregistered on every
 * way out: success, failure, a refused start, or cancellation, which includes the timeout.
 */
package com.cyroren.library.webble.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

private const val TIMEOUT_BOND_MS = 30_000L

/**
 * Starts bonding and returns once the device is bonded; fails with GattException when bonding
 * ends without a bond or times out.
 */
internal suspend fun BluetoothDevice.bond(context: Context) {
    // After 30 seconds withTimeout cancels the wait, which runs the cancellation handler and
    // throws TimeoutCancellationException to the caller.
    withTimeout(TIMEOUT_BOND_MS) {
        suspendCancellableCoroutine<Unit> { cont ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Broadcasts about other devices leave the wait untouched.
                    if (device?.address != address) return
                    // Intermediate states such as bonding fall through, so the wait goes on until
                    // bonded or none arrives.
                    when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                        BluetoothDevice.BOND_BONDED -> {
                            context.unregisterReceiver(this)
                            cont.resume(Unit)
                        }
                        BluetoothDevice.BOND_NONE -> {
                            context.unregisterReceiver(this)
                            cont.resumeWithException(GattException("Bonding failed with $address"))
                        }
                    }
                }
            }
            // runCatching lets this run even when a branch below has already unregistered the
            // receiver.
            cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
            context.registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
            if (!createBond()) {
                context.unregisterReceiver(receiver)
                cont.resumeWithException(GattException("Bonding could not start with $address"))
            }
        }
    }
}
