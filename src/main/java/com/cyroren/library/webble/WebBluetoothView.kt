/*
 * Deprecated WebView subclass that does the fragment's wiring in its constructor: settings, the
 * AndroidBluetooth interface, a started status listener, and a web client with no interceptor.
 * destroy must be called to unregister the listener.
 */
package com.cyroren.library.webble

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

@Deprecated("use WebBluetoothFragment instead")
class WebBluetoothView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * The lazy delegates are first read inside init, which passes this view to the protocol.
     */
    private val webBluetoothProtocol by lazy { WebBluetoothProtocol(this) }
    private val bluetoothStatusListener by lazy { BluetoothStatusListener(webBluetoothProtocol) }

    init {
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.databaseEnabled = true
        settings.domStorageEnabled = true

        addJavascriptInterface(webBluetoothProtocol, "AndroidBluetooth")
        bluetoothStatusListener.start(context)

        webViewClient = WebBluetoothWebClient(webBluetoothProtocol)
    }

    override fun goBack() {
        super.goBack()
        webBluetoothProtocol.cancelAll()
    }

    override fun destroy() {
        bluetoothStatusListener.stop(context)
        removeAllViews()
        clearHistory()
        clearCache(true)
        super.destroy()
    }
}
