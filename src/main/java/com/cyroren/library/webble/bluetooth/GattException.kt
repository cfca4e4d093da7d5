/*
 * Declares a module-internal IOException subclass that carries only a message.
 */
package com.cyroren.library.webble.bluetooth

import java.io.IOException

/**
 * Any catch of IOException also catches this type.
 */
internal class GattException(message: String) : IOException(message)
