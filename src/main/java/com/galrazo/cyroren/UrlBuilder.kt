/*
 * Builds the partner URL by appending the client settings and the encrypted signature to a base
 * URL as query parameters.
 */
package com.galrazo.cyroren

import android.net.Uri
import android.os.Build

class UrlBuilder {
    fun buildUrl(user: User, partner: Partner, baseUrl: String): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            return null

        // Returns null below API 19, and also when the partner secret is under 16 bytes.
        val signature = PartnerSignatureGenerator().generate(user, partner) ?: return null

        return Uri.parse(baseUrl).buildUpon()
            ?.appendQueryParameter("client_id", partner.clientId)
            ?.appendQueryParameter("redirect_uri", partner.redirectUrl)
            ?.appendQueryParameter("state", partner.state)
            ?.appendQueryParameter("signature", signature.signature)
            ?.appendQueryParameter("iv", signature.iv)
            ?.appendQueryParameter("tag", signature.tag)
            ?.build()?.toString()
    }
}
