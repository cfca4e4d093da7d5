/*
 * User profile fields that are encrypted into the signature, with the password hashed first.
 */
package com.galrazo.cyroren

data class User(
    var email: String,
    var password: String,
    var preflang: String,
    var birthdate: Long,
    var gender: Int,
    var height: Int,
    var weight: Double
)
