/*
 * Holds the IV, the Base64 cipher text and the Base64 GCM tag, which are sent as URL parameters.
 */
package com.galrazo.cyroren

data class Signature(
    var iv: String,
    var signature: String,
    var tag: String
)
