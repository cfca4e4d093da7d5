/*
 * Partner client settings: the secret keys the signature, the rest go into the URL.
 */
package com.galrazo.cyroren

data class Partner(
    var clientId: String,
    var secret: String,
    var redirectUrl: String,
    var shortName: String,
    var state: String
)
