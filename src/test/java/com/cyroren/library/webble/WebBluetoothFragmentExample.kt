// Start of the Web Bluetooth library: stands in for the Android app that hosts it and for the
// page. An activity adds WebBluetoothFragment; the example posts what the page's polyfill would
// post for a BLE device put in range (Robolectric plays the phone, RemoteDevice the device) and
// prints every script the WebView evaluated.
package com.cyroren.library.webble

import android.Manifest
import android.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The recording WebView shadow makes the scripts printed at the end exactly those the library
 * evaluated.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebBluetoothFragmentExample {
    @Test
    fun bleSession() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (fragment, page) = Page.inFragment("https://example.com/")
        // Robolectric's WebView runs the page's start and finish callbacks from the next load on.
        shadowOf(page.webView).performSuccessfulPageLoadClientCallbacks()
        // This second load fires the page-start callback, which injects the polyfill and reports
        // the Bluetooth status.
        fragment.loadUrl("https://example.com/ble")
        val remote = RemoteDevice()
        val device = """"deviceId":"${remote.device.address}""""
        val characteristic = """{$device,"serviceUUID":"$SERVICE","characteristicUUID":"$CHARACTERISTIC""""

        // The device must advertise before requestDevice starts its scan, or the scan never
        // reports it.
        remote.advertise()
        page.call("requestDevice", """{"filters":[{"services":["$SERVICE"]}]}""")
        // Posted rather than called, because the answer only comes once the remote accepts, so the
        // test waits for it after acceptConnection.
        val connect = page.post("device:connectGATT", "{$device}")
        remote.acceptConnection()
        page.answer(connect)
        page.call("device:getPrimaryService", "{$device}")
        // The characteristic string is left without its closing brace so messages can extend it,
        // and here it is closed at once.
        page.call("device:getCharacteristic", "$characteristic}")
        page.call("device:startNotifications", "$characteristic}")
        // 600 bytes is more than one write holds, so the device receives several writes, printed
        // as sizes at the end.
        val value = Base64.encodeToString(ByteArray(600) { it.toByte() }, Base64.NO_WRAP)
        page.call("device:writeCharacteristicValue", """$characteristic,"value":"$value"}""")
        remote.notify(byteArrayOf(1, 2, 3))
        page.call("device:disconnectGATT", "{$device}")
        // A disconnect the page asks for is also reported back to it as a disconnect event.
        waitFor { page.scripts.firstOrNull { it.startsWith("window.receiveDeviceDisconnectEvent") } }

        page.scripts.forEach { println(if (it.length > 160) it.take(160).replace('\n', ' ') + "…" else it) }
        println("the device received ${remote.writes.map { it.size }} bytes")
    }
}
