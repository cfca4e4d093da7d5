/*
 * Error raised when no RFCOMM socket could be created and connected.
 */
package com.cyroren.library.webble.model

class BluetoothConnectException(message: String) : Exception(message)
