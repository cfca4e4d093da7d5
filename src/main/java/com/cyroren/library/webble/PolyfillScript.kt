/*
 * Reads polyfill.js from the app assets on the first call and caches it in this process-wide
 * object, so later page loads get the same string without reading assets again.
 */
package com.cyroren.library.webble

import android.content.Context

import java.io.BufferedInputStream

internal object PolyfillScript {
    private lateinit var script: String

    fun get(context: Context): String {
        return if (::script.isInitialized) {
            script
        } else {
            loadScript(context)
        }
    }

    private fun loadScript(context: Context): String {
        val stream = BufferedInputStream(context.assets.open("polyfill.js"))
        val bytes = stream.use { it.readBytes() }
        script = String(bytes)
        return script
    }
}
