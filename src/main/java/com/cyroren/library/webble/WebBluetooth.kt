/*
 * Exposes the library's version string as a compile-time constant.
 */
package com.cyroren.library.webble

@Suppress("unused")
object WebBluetooth {
    const val version = "4.16"
}
