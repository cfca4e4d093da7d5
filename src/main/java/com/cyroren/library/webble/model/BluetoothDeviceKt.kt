/*
 * Opens and connects an insecure RFCOMM socket to the serial port service of a device. It first
 * uses the public API and, if that throws, falls back to a reflective call to a hidden method.
 */
@file:JvmName("BluetoothDeviceKt")

package com.cyroren.library.webble.model

import android.bluetooth.BluetoothSocket
import android.util.Log

import java.util.UUID

@Suppress("SwallowedException")
fun android.bluetooth.BluetoothDevice.createRfCommSocket(): BluetoothSocket {
    Log.d(toString(), "Connecting over bluetooth to $name ($address)")

    val serialPortServiceClass = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    return kotlin.runCatching {
        createInsecureRfcommSocketToServiceRecord(serialPortServiceClass).apply {
            // A failed connect closes this socket, then getOrThrow rethrows so that getOrElse
            // tries the fallback.
            kotlin.runCatching {
                connect()
            }.onFailure {
                close()
            }.getOrThrow()
        }
    }.getOrElse {
        //fallback with hidden method
        try {
            (javaClass.getMethod("createInsecureRfcommSocket", Int::class.java)
                .invoke(this, 1) as BluetoothSocket).apply {
                kotlin.runCatching {
                    connect()
                }.onFailure {
                    close()
                }.getOrThrow()
            }
        } catch (e: Exception) {
            // Any fallback failure is replaced by this exception, and the original cause is
            // dropped.
            throw BluetoothConnectException("Can't create socket")
        }
    }
}
