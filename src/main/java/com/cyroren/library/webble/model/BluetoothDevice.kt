/*
 * Wraps one Android Bluetooth device as a serial link driven by JSON actions. "connect" bonds if
 * needed and opens an RFCOMM socket, "startRead" starts a background loop that forwards received
 * bytes as base64 events, and "write" sends decoded bytes. The socket is the shared state: reads
 * and writes fail with IllegalStateException until connect has set it. disconnect cancels the
 * scope and closes and clears the socket, which ends the read loop.
 */
package com.cyroren.library.webble.model

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64

import com.google.gson.JsonObject
import com.cyroren.library.webble.WebBluetoothProtocol
import com.cyroren.library.webble.annotation.WebBluetoothActionName
import com.cyroren.library.webble.bluetooth.bond

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BluetoothDevice(
    private val context: Context,
    private val device: android.bluetooth.BluetoothDevice,
    private val webBluetoothProtocol: WebBluetoothProtocol
) : WebBluetoothDevice, CoroutineScope {

    private var socket: BluetoothSocket? = null

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and the IO dispatcher suits
     * the blocking stream reads.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
    override val address: String = device.address

    private fun getConnectedSocket() = socket ?: throw IllegalStateException("Device is not connected yet...")

    @WebBluetoothActionName(actionName = "connect")
    suspend fun connect(data: JsonObject) {
        if (device.bondState != android.bluetooth.BluetoothDevice.BOND_BONDED) {
            device.bond(context = context)
        }

        // If opening the socket throws, socket keeps its previous value.
        socket = device.createRfCommSocket()
    }

    @WebBluetoothActionName(actionName = "startRead")
    suspend fun startRead(data: JsonObject) {
        loopRead()
    }

    private fun loopRead() {
        launch(Dispatchers.IO) {

            runCatching {
                // The loop stops when disconnect clears the socket or cancels the scope. A read
                // that throws, such as at end of stream, ends it through onFailure.
                while (isActive && socket != null) {
                    read()?.let {
                        send(it)
                    }

                    delay(READ_BUFFER_DELAY_MS)
                }
            }.onFailure {
                runCatching {
                    webBluetoothProtocol.sendDisconnectEvent(address)
                    disconnect()
                }
            }
        }
    }

    private fun read(): ByteArray? {
        val readCount = getConnectedSocket().inputStream.read(readByteArray)
        if (readCount == -1) {
            throw IllegalStateException("Connection has closed...")
        }

        // A read of 3 bytes returns a new copy of indices 0..2, so the next read into the shared
        // buffer cannot change it. A read of 0 bytes yields null, and nothing is sent.
        return when (readCount) {
            0 -> null
            else -> readByteArray.sliceArray(0 until readCount)
        }
    }

    private fun send(bytes: ByteArray) {
        val base64Encode = Base64.encodeToString(bytes, Base64.NO_WRAP)
        webBluetoothProtocol.sendBluetoothEvent(address, base64Encode)
    }

    @WebBluetoothActionName(actionName = "write")
    suspend fun write(data: JsonObject) {
        val bytes = Base64.decode(data["value"]?.asString, Base64.NO_WRAP)

        with(getConnectedSocket().outputStream) {
            write(bytes)
            flush()
        }
    }

    override fun disconnect() {
        coroutineContext.cancel()
        socket?.outputStream?.close()
        socket?.inputStream?.close()
        socket?.close()
        socket = null
    }

    private val readByteArray = ByteArray(READ_BUFFER_SIZE)

    companion object {
        private const val READ_BUFFER_DELAY_MS = 200L
        private const val READ_BUFFER_SIZE = 100
    }
}
