/*
 * Turns a string into its MD5 digest written as lowercase hex, which is used for the password.
 */
package com.galrazo.cyroren

import java.security.MessageDigest

fun String.toMd5(): String {
    val bytes = this.toByteArray()
    val md = MessageDigest.getInstance("MD5")
    md.update(bytes, 0, bytes.size)
    return md.digest().toHexString()
}

fun ByteArray.toHexString(): String {
    val hexChars = CharArray(this.size * 2)
    val hexDigits = "0123456789abcdef".toCharArray()

    // Each byte is masked to 0..255 and split into two nibbles, so byte -1 gives "ff" and 0x3A
    // gives "3a".
    for (j in this.indices) {
        val v = (this[j].toInt() and 0xFF)
        hexChars[j * 2] = hexDigits[v ushr 4]
        hexChars[j * 2 + 1] = hexDigits[v and 0x0f]
    }
    return String(hexChars)
}
