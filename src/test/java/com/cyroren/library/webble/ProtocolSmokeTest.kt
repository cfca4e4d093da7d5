package com.cyroren.library.webble

import android.app.Activity
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProtocolSmokeTest {
    @Test
    fun unknownAction() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val webView = WebView(activity)
        val protocol = WebBluetoothProtocol(webView)
        protocol.postMessage("""{"type":"nope","callbackID":7,"data":{}}""")
        for (i in 0 until 50) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertEquals("window.receiveMessageResponse(false, {}, 7);", shadowOf(webView).lastEvaluatedJavascript)
    }
}
