/*
 * Encrypts a user's profile as a JSON string with AES-GCM, using the partner secret as the key,
 * and returns the IV, cipher text and tag separately. generate builds the JSON through
 * generateParams, which adds the height and weight list from generateMeasures as a string field.
 * It then encrypts the JSON with a fresh random IV on every call. No state is kept between calls.
 */
package com.galrazo.cyroren

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.lang.Math.rint
import org.json.JSONArray
import org.json.JSONObject

class PartnerSignatureGenerator {
    companion object {
        private const val TAG_LENGTH_BIT = 128
        private const val TAG_LENGTH_BYTES = 16
        private const val KEY_LENGTH_BYTES = 16
        private const val IV_LENGTH = 12
    }

    fun generate(user: User, partner: Partner): Signature? {
        // A secret shorter than the 16-byte AES key gives no signature
        val key = partner.secret.toByteArray().takeIf { it.size >= KEY_LENGTH_BYTES } ?: return null
        val params = generateParams(user, partner.shortName)

        val cipherEncrypt = Cipher.getInstance("AES/GCM/NoPadding")
        // IV bytes stay in the ASCII range so the IV can be passed on as a plain string
        val random = SecureRandom()
        val iv = (0 until IV_LENGTH).map{ random.nextInt(127).toByte() }.toByteArray()
        cipherEncrypt.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key.copyOfRange(0, KEY_LENGTH_BYTES), "AES"),
            GCMParameterSpec(TAG_LENGTH_BIT, iv)
        )

        // GCM output is the cipher text followed by the authentication tag
        val encryptedText = cipherEncrypt.doFinal(params.toByteArray())
        // For a 200-byte JSON payload, doFinal returns 216 bytes: the first 200 are cipher text
        // and the last 16 are the tag.
        val (cipherText, tag) = encryptedText.copyOfRange(
            0,
            encryptedText.size - TAG_LENGTH_BYTES
        ) to encryptedText.copyOfRange(
            encryptedText.size - TAG_LENGTH_BYTES,
            encryptedText.size
        )

        // Every IV byte is below 128, so String(iv) gives exactly 12 characters, one per byte.
        return Signature(
            String(iv),
            String(Base64.encode(cipherText, Base64.NO_WRAP)),
            String(Base64.encode(tag, Base64.NO_WRAP))
        )
    }

    private fun generateParams(user: User, shortName: String): String {
        val measures = generateMeasures(user.height, user.weight)

        val params = JSONObject()
        params.put("email", user.email)
        // The password goes out as its lowercase hex MD5 digest, never as entered.
        params.put("password", user.password.toMd5())
        params.put("preflang", user.preflang)
        params.put("birthdate", user.birthdate)
        params.put("gender", user.gender)
        // measures is already a JSON string, so it is stored as a quoted string value, not as a
        // nested array.
        params.put("measures", measures)
        params.put("shortname", shortName)

        return params.toString();
    }

    private fun generateMeasures(height: Int, weight: Double): String {
        val measures = JSONArray()
        val heightData = JSONObject()
        heightData.put("value", height)
        heightData.put("unit", -2)
        heightData.put("type", 4)
        measures.put(heightData)

        val weightData = JSONObject()
        // Weight is stored in hundredths, rounded to the nearest whole value: 72.456 becomes
        // 7246.0.
        weightData.put("value", rint(weight * 100))
        weightData.put("unit", -2)
        weightData.put("type", 1)
        measures.put(weightData)
        return measures.toString();
    }
}
