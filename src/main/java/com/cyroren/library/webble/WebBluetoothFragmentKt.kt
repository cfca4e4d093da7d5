@file:JvmName("WebBluetoothFragmentKt")

package com.cyroren.library.webble

import android.net.Uri
import android.webkit.WebView

/**
 * Called before a URL is loaded; returning true marks the URL as handled so the web view does not load it.
 */
typealias UrlInterceptor = (WebView, Uri) -> Boolean
