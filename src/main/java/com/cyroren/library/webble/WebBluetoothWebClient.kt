/*
 * Routes page navigations and pushes the Bluetooth adapter state into each page. Both
 * shouldOverrideUrlLoading overloads test in the same order. The custom scheme goes to
 * startHealthmate. Next, the caller's interceptor may claim the URI. After that, non-HTTP URIs
 * that an installed activity can open are handed to it, and everything else falls to the WebView
 * default. On page start, the cached polyfill is injected; the status is sent after it runs, and
 * again when the page finishes.
 */
package com.cyroren.library.webble

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WebBluetoothWebClient(
    private val webBluetoothProtocol: WebBluetoothProtocol,
    private val interceptorWrapper: UrlInterceptorWrapper? = null,
) : WebViewClient() {

    @Suppress("OverridingDeprecatedMember")
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val context = view.context
        val uri = Uri.parse(url)
        val isHttp = uri.scheme == "http" || uri.scheme == "https"
        val isCyroren = uri.scheme == "cyroren-bd2"
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)

        return when {
            isCyroren -> startHealthmate(context, intent)
            // The interceptor is read from the wrapper on every navigation, so a replacement takes
            // effect at once; a null wrapper, null value or false result falls through.
            interceptorWrapper?.value?.invoke(view, uri) == true -> true
            // http and https URIs are never sent out here, even if another app claims them. For
            // example, a mailto URI with a mail app installed is started and returns true, but
            // without such an app it falls through.
            !isHttp && intent.resolveActivity(context.packageManager) != null -> {
                context.startActivity(intent)
                true
            }

            else -> {
                super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val context = view.context
        val uri = request.url
        val isHttp = uri.scheme == "http" || uri.scheme == "https"
        val isCyroren = uri.scheme == "cyroren-bd2"
        // Unlike the string overload, this intent carries the NO_ANIMATION and NEW_TASK flags.
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        return when {
            isCyroren -> startHealthmate(context, intent)
            interceptorWrapper?.value?.invoke(view, uri) == true -> true
            !isHttp && intent.resolveActivity(context.packageManager) != null -> {
                context.startActivity(intent)
                true
            }

            else -> {
                super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    /**
     * Always returns true, so the WebView never loads the custom-scheme URL itself; if no activity
     * resolves it, a store page opens instead.
     */
    private fun startHealthmate(context: Context, intent: Intent): Boolean {
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            val playIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.cyroren.wiscale2"),
            )
            playIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(playIntent)
        }
        return true
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        val context = view.context
        val polyfill = PolyfillScript.get(context)
        // Sending the status from this callback makes it arrive only after the polyfill has been
        // evaluated.
        view.evaluateJavascript(polyfill, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                webBluetoothProtocol.sendBluetoothStatus(
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled) BluetoothStatus.ON else BluetoothStatus.OFF,
                )
            }
        })
    }

    override fun onPageFinished(view: WebView, url: String?) {
        webBluetoothProtocol.sendBluetoothStatus(
            if (BluetoothAdapter.getDefaultAdapter().isEnabled) BluetoothStatus.ON else BluetoothStatus.OFF,
        )
    }
}
