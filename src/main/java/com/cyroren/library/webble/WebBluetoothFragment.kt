/*
 * Hosts a WebView that bridges page JavaScript to a WebBluetoothProtocol, exposed as
 * AndroidBluetooth. The view is built in onCreateView, wired in onViewCreated and torn down in
 * onDestroyView. loadUrl, goBack and canGoBack touch lateinit fields, so they must only be called
 * while the view exists. The interceptor lives in a wrapper that the web client holds, so
 * setUrlInterceptor works before or after the view is created.
 */
package com.cyroren.library.webble

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

class WebBluetoothFragment : Fragment() {
    private lateinit var webView: WebView
    private lateinit var webBluetoothProtocol: WebBluetoothProtocol
    private lateinit var bluetoothStatusListener: BluetoothStatusListener
    private val interceptor = UrlInterceptorWrapper()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(requireContext()).apply {
            webView = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initWebView()
        // The start URL comes from the newInstance arguments; without them, nothing loads until
        // loadUrl is called.
        arguments?.getString(ARG_URL)?.let(webView::loadUrl)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the listener with the same kind of context that initWebView used to start it.
        bluetoothStatusListener.stop(requireContext())
        webView.run {
            removeAllViews()
            clearHistory()
            clearCache(true)
            destroy()
        }
    }

    fun setUrlInterceptor(interceptor: UrlInterceptor) {
        this.interceptor.value = interceptor
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun goBack() {
        webView.goBack()
        webBluetoothProtocol.cancelAll()
    }

    fun canGoBack(): Boolean = webView.canGoBack()

    private fun initWebView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true

        webBluetoothProtocol = WebBluetoothProtocol(webView)
        bluetoothStatusListener = BluetoothStatusListener(webBluetoothProtocol).apply { start(requireContext()) }
        webView.addJavascriptInterface(webBluetoothProtocol, "AndroidBluetooth")
        // Remote debugging of page content is turned on only when the host app is built
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        webView.webViewClient = WebBluetoothWebClient(webBluetoothProtocol, interceptor)
    }

    companion object {
        private const val ARG_URL = "url"
        fun newInstance(url: String) =
            WebBluetoothFragment().apply {
                arguments = Bundle().apply { putString(ARG_URL, url) }
            }
    }
}
