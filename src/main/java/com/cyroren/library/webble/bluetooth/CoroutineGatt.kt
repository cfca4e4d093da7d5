/*
 * Turns the callback-based Android GATT client into suspending calls. Each operation stores a
 * one-shot lambda in a listener field, starts the platform request, and suspends. The matching
 * callback override passes the result to that lambda, which resumes or fails the coroutine.
 * openGatt builds a CoroutineGatt, hands it to connectGatt as the callback and waits for the
 * connected state before setting its gatt field, so every other method needs a successful openGatt
 * (or openGattWithRetry) first. Each listener field holds one waiter, so a second call of the same
 * kind started before the first finishes replaces the first call's lambda.
 */
package com.cyroren.library.webble.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGatt.GATT_SUCCESS
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.util.Log

import java.util.UUID

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class CoroutineGatt : BluetoothGattCallback() {
	/**
	 * Assigned only inside openGatt after a successful connection; reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	internal lateinit var gatt: BluetoothGatt

	/**
	 * Each field holds at most one receiver; a callback that arrives while its field is null is
	 * dropped.
	 */
	private var onConnectionStateChangeListener: ((gatt: BluetoothGatt, status: Int, newState: Int) -> Unit)? = null
	private var onCharacteristicChangedListener: ((BluetoothGattCharacteristic) -> Unit)? = null
	private var onMtuChangedListener: ((mtu: Int, status: Int) -> Unit)? = null
	private var onServicesDiscoveredListener: ((status: Int) -> Unit)? = null
	private var onCharacteristicWriteListener: ((characteristic: BluetoothGattCharacteristic, status: Int) -> Unit)? = null
	private var onDescriptorWriteListener: ((descriptor: BluetoothGattDescriptor, status: Int) -> Unit)? = null

	/**
	 * Skips discovery when the stack already reports services, so only the first call on a fresh
	 * connection waits for onServicesDiscovered, bounded by the 10 s action timeout.
	 */
	suspend fun getServices(): List<BluetoothGattService> {
		val cachedServices = gatt.services
		if (cachedServices.isNotEmpty())
			return cachedServices

		withContext(Dispatchers.Main) {
			withTimeout(TIMEOUT_BLE_ACTION_MS) {
				suspendCancellableCoroutine<Unit> { continuation ->
					onServicesDiscoveredListener = { status ->
						when (status) {
							// Success only resumes; the list itself is read again after the wait.
							BluetoothGatt.GATT_SUCCESS -> continuation.resume(Unit)
							else -> continuation.resumeWithException(GattException("Couldn't get services"))
						}
					}
					gatt.discoverServices()
				}
			}
		}

		// A successful discovery that still yields no services is treated as a failure.
		return gatt.services.takeIf { it.isNotEmpty() } ?: throw GattException("Couldn't get services")
	}

	/**
	 * Resumes with the mtu value from onMtuChanged, which can differ from requestedMtu; unlike the
	 * other operations it runs on the caller's dispatcher.
	 */
	suspend fun requestMtu(requestedMtu: Int) : Int {
		return withTimeout(TIMEOUT_BLE_ACTION_MS) {
			suspendCancellableCoroutine { continuation ->
				onMtuChangedListener = { mtu, status ->
					when (status) {
						BluetoothGatt.GATT_SUCCESS -> {
							continuation.resume(mtu)
						}
						else -> continuation.resumeWithException(GattException("Couldn't request MTU"))
					}
				}
				gatt.requestMtu(requestedMtu)
			}
		}
	}

	suspend fun startNotification(characteristic: BluetoothGattCharacteristic) {
		// Waits DELAY_BEFORE_NOTIFICATION_MS (5 s) on every call before touching the
		// characteristic.
		delay(DELAY_BEFORE_NOTIFICATION_MS)
		val characteristicSet = withContext(Dispatchers.Main) {
			// Enabling notification locally only routes incoming values to
			// onCharacteristicChanged; the peer also needs the descriptor write below.
			gatt.setCharacteristicNotification(characteristic, true)
		}

		if (!characteristicSet)
			throw GattException("Enabling notifications failed on characteristic $characteristic")

		// The write type is forced to WRITE_TYPE_DEFAULT for the descriptor write and put back
		// afterwards.
		val originalWriteType = characteristic.writeType
		characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
		// The characteristic must carry a descriptor with CCCD_DESCRIPTOR_UUID; otherwise
		// getDescriptor returns null and the next line throws.
		val descriptor = characteristic.getDescriptor(CCCD_DESCRIPTOR_UUID)
		descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

		writeDescriptor(descriptor)

		characteristic.writeType = originalWriteType
	}

	internal suspend fun writeDescriptor(bluetoothGattDescriptor: BluetoothGattDescriptor) {
		withTimeout(TIMEOUT_BLE_ACTION_MS) {
			withContext(Dispatchers.Main) {
				// The lambda clears its own field on the first callback, so a late
				// onDescriptorWrite after resumption finds no listener.
				suspendCancellableCoroutine<Unit> { continuation ->
					onDescriptorWriteListener = { descriptor, status ->
						onDescriptorWriteListener = null
						if (status == BluetoothGatt.GATT_SUCCESS)
							continuation.resume(Unit)
						else
							continuation.resumeWithException(GattException("Failed to write descriptor : $bluetoothGattDescriptor"))
					}

					// A false return means the request was never queued, so the call fails at once
					// instead of waiting out the timeout.
					if (!gatt.writeDescriptor(bluetoothGattDescriptor))
						continuation.resumeWithException(GattException("Failed to write descriptor : $bluetoothGattDescriptor"))
				}
			}
		}
	}

	suspend fun write(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
		// The value and WRITE_TYPE_NO_RESPONSE stay set on the characteristic after the call
		// returns.
		characteristic.value = value
		characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

		withTimeout(TIMEOUT_BLE_ACTION_MS) {
			withContext(Dispatchers.Main) {
				suspendCancellableCoroutine<Unit> { continuation ->
					onCharacteristicWriteListener = { characteristic, status ->
						onCharacteristicWriteListener = null
						if (status == BluetoothGatt.GATT_SUCCESS) {
							continuation.resume(Unit)
						} else {
							continuation.resumeWithException(GattException("Write Failed on characteristic $characteristic"))
						}
					}
					// As in writeDescriptor, a request the stack refuses fails immediately.
					if (!gatt.writeCharacteristic(characteristic))
						continuation.resumeWithException(GattException("Write Failed on characteristic $characteristic"))
				}
			}
		}
	}

	fun disconnect() {
		gatt.disconnect()
	}

	/**
	 * Used by openGatt to watch the connection; the last listener set receives every later state
	 * change.
	 */
	fun setOnConnectionStateChangeListener(listener: ((gatt: BluetoothGatt, status: Int, newState: Int) -> Unit)?) {
		onConnectionStateChangeListener = listener
	}

	/**
	 * This listener is never cleared by the methods here and receives each notified value until
	 * replaced.
	 */
	fun setOnCharacteristicChangedListener(listener: ((BluetoothGattCharacteristic) -> Unit)?) {
		onCharacteristicChangedListener = listener
	}

	internal fun setOnMtuChangedListener(listener: ((mtu: Int, status: Int) -> Unit)?) {
		onMtuChangedListener = listener
	}

	internal fun setOnServicesDiscoveredListener(listener: ((status: Int) -> Unit)?) {
		onServicesDiscoveredListener = listener
	}

	internal fun setOnCharacteristicWriteListener(listener: ((characteristic: BluetoothGattCharacteristic, status: Int) -> Unit)?) {
		onCharacteristicWriteListener = listener
	}

	internal fun setOnDescriptorWriteListener(listener: ((descriptor: BluetoothGattDescriptor, status: Int) -> Unit)?) {
		onDescriptorWriteListener = listener
	}

	/**
	 * All overrides only forward their arguments to the stored listener, if any.
	 */
	override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
		onConnectionStateChangeListener?.invoke(gatt, status, newState)
	}

	override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
		onMtuChangedListener?.invoke(mtu, status)
	}

	override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
		onServicesDiscoveredListener?.invoke(status)
	}

	override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
		onCharacteristicWriteListener?.invoke(characteristic, status)
	}

	override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
		onCharacteristicChangedListener?.invoke(characteristic)
	}

	override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
		onDescriptorWriteListener?.invoke(descriptor, status)
	}

	companion object {
		/**
		 * Five seconds, applied before each notification setup.
		 */
		private const val DELAY_BEFORE_NOTIFICATION_MS = 5000L
		private val CCCD_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
	}
}

/**
 * Connect attempts get 30 s each and single operations 10 s; RETRY_TIMES bounds openGattWithRetry
 * to three attempts.
 */
private const val TIMEOUT_BLE_CONNECT_MS = 30_000L
private const val TIMEOUT_BLE_ACTION_MS = 10_000L
private const val RETRY_TIMES = 3

internal suspend fun BluetoothDevice.openGattWithRetry(context: Context): CoroutineGatt {
    // Each attempt builds a new CoroutineGatt; the first success is returned at once.
    for (attempt in 0 until RETRY_TIMES) {
        try {
            return openGatt(context)
        } catch (e: Throwable) {
            // Any failure, timeouts included, is logged and the loop moves to the next attempt.
            Log.w(javaClass.name, e)
        }
    }
    // Reached only after all RETRY_TIMES attempts have thrown.
    throw GattException("Gatt connection failed $RETRY_TIMES times...")
}

@Synchronized
internal suspend fun BluetoothDevice.openGatt(context: Context): CoroutineGatt {
    val gatt = CoroutineGatt()
    withContext(Dispatchers.Main) {
        withTimeout(TIMEOUT_BLE_CONNECT_MS) {
            suspendCancellableCoroutine<Unit> { cont ->
                gatt.setOnConnectionStateChangeListener { bleGatt, status, newState ->
                    when (newState) {
                        BluetoothProfile.STATE_CONNECTED -> {
                            // Clearing the listener first means no later state change reaches this
                            // continuation.
                            gatt.setOnConnectionStateChangeListener(null)
                            if (status == GATT_SUCCESS) {
                                // This is the only place the gatt field gets its value, which
                                // makes the returned object usable.
                                gatt.gatt = bleGatt
                                cont.resume(Unit)
                            } else {
                                // The failed connection's handle is closed before reporting the
                                // status.
                                bleGatt.close()
                                cont.resumeWithException(GattException("Gatt connection failed with status $status"))
                            }
                        }
                        BluetoothProfile.STATE_DISCONNECTED -> {
                            // A disconnect while waiting closes the handle and fails the attempt,
                            // which openGattWithRetry then counts.
                            bleGatt.close()
                            gatt.setOnConnectionStateChangeListener(null)
                            cont.resumeWithException(GattException("Gatt connection failed : state disconnected"))
                        }
                    }
                }
                // Passing the CoroutineGatt as the callback routes every platform event through
                // its overrides; autoConnect is false, so the stack makes one direct connection
                // attempt.
                startOpenGatt(context, this@openGatt, gatt)
            }
        }
    }
    return gatt
}

// Requests the LE transport on API levels that support choosing it.
private fun startOpenGatt(context: Context, bluetoothDevice: BluetoothDevice, gattCallback: BluetoothGattCallback) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    } else {
        // Older API levels take no transport argument, so the platform picks the transport.
        bluetoothDevice.connectGatt(context, false, gattCallback)
    }
}
