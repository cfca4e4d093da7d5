/*
 * Bluetooth states the page is told about, each with its script literal.
 */
package com.cyroren.library.webble

/**
 * [value] goes into the page's script as it is, so it is a JavaScript string literal.
 */
enum class BluetoothStatus(val value: String) {
    ON("'ON'"),
    OFF("'OFF'"),
    UNAUTHORIZED("'UNAUTHORIZED'"),
}
