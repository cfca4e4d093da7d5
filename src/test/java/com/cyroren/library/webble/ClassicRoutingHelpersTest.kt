/*
 * Robolectric tests for the classic serial Bluetooth path, the WebView's URL routing, and the two
 * helper activities that turn permission requests and activity results into calls returning their
 * results. RecordingSocket keeps the socket that connected, so a test can feed its input stream
 * and read what the library wrote. Page and RemoteDevice from the test host drive the WebView
 * bridge. Tests post messages the way the page would, then run the main looper until the expected
 * script has been evaluated.
 */
package com.cyroren.library.webble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.cyroren.library.webble.helper.ActivityResultHandlerActivity
import com.cyroren.library.webble.helper.PermissionsHandlerActivity
import com.cyroren.library.webble.helper.requestPermissions
import com.cyroren.library.webble.helper.startActivityForResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

/** Keeps each socket that connects, so the test can play the remote serial port. */
@Implements(BluetoothSocket::class)
class RecordingSocket : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        super.connect()
        connected = this
    }

    companion object {
        /**
         * This is static, so it holds the latest connected socket from any test and stays set
         * after that test ends.
         */
        var connected: RecordingSocket? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, RecordingSocket::class])
class ClassicRoutingHelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a found device with a given name and type on top of RemoteDevice, which has already
     * enabled the adapter and marked the device bonded.
     */
    private fun classic(address: String, name: String, type: Int) = RemoteDevice(address).device.also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(type)
    }

    @Test
    fun classicScanConnectReadWrite() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (_, page) = Page.inFragment("https://example.com/")
        // The name filter is a pattern that two of the three devices below match. The answer names
        // only the third, so neither the LE-only device nor the one with a non-matching name is
        // picked.
        val scan = page.post("bluetooth:scan", """{"filters":[{"name":"Scale.*"}]}""")
        // The scan has started once a receiver for ACTION_FOUND is registered, and a broadcast
        // sent before that point would reach no one.
        waitFor { shadowOf(app).registeredReceivers.firstOrNull { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) } }
        listOf(classic("AA:00:00:00:00:01", "Scale LE", BluetoothDevice.DEVICE_TYPE_LE),
            classic("AA:00:00:00:00:02", "Other", BluetoothDevice.DEVICE_TYPE_CLASSIC),
            classic("AA:00:00:00:00:03", "Scale 3", BluetoothDevice.DEVICE_TYPE_DUAL)).forEach {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it))
        }
        assertEquals("""window.receiveMessageResponse(true, {"adress":"AA:00:00:00:00:03","name":"Scale 3"}, 1);""", page.answer(scan))
        val device = """"deviceId":"AA:00:00:00:00:03""""
        page.call("bluetooth:device:connect", "{$device}")
        // The connect call has already been answered, so the shadow socket has connected and
        // recorded itself.
        val port = RecordingSocket.connected!!
        page.call("bluetooth:device:startRead", "{$device}")
        // The 250 bytes from the remote side reach the page as three pieces of at most 100 bytes
        // each: 100, 100 and 50.
        port.inputStreamFeeder.write(ByteArray(250) { 7 })
        val pieces = waitFor { page.scripts.filter { it.startsWith("window.receiveBluetoothData(") }.takeIf { it.size == 3 } }
        // Splitting on quotes gives the second quoted string at index 3, which is the Base64
        // payload decoded here to count its bytes.
        assertEquals(listOf(100, 100, 50), pieces.map { Base64.decode(it.split('"')[3], 0).size })
        page.call("bluetooth:device:write", """{$device,"value":"AQID"}""")
        // The library wrote to the socket exactly the bytes 1, 2 and 3 for the value AQID.
        assertEquals(listOf(1, 2, 3), List(3) { port.outputStreamSink.read() })
        // Each earlier message took its own callback id, 1 to 4, so this one is 5. An unknown
        // device id answers false with empty data.
        assertEquals("window.receiveMessageResponse(false, {}, 5);", page.call("bluetooth:device:write", """{"deviceId":"nope","value":"AQID"}"""))
        port.inputStreamFeeder.close()
        // Closing the feeder ends the socket's input stream, which the library reports to the page
        // as that device disconnecting.
        waitFor { page.scripts.firstOrNull { it == """window.receiveDeviceDisconnectEvent("AA:00:00:00:00:03");""" } }
    }

    @Test
    fun urlRoutingInBothForms() {
        val (fragment, page) = Page.inFragment("https://example.com/")
        // Both overloads of shouldOverrideUrlLoading go through the same client: the deprecated
        // string form and the request form.
        val client = shadowOf(page.webView).webViewClient
        val forms = listOf<(WebView, String) -> Boolean>(
            { view, url -> @Suppress("DEPRECATION") client.shouldOverrideUrlLoading(view, url) },
            { view, url -> client.shouldOverrideUrlLoading(view, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }) },
        )
        for (load in forms) {
            // A custom scheme that no app handles is consumed and sent to a store page. A web link
            // is left to the WebView, and a mailto link with no handler returns false and starts
            // nothing.
            assertTrue(load(page.webView, "cyroren-bd2://open"))
            assertEquals("http://play.google.com/store/apps/details?id=com.cyroren.wiscale2", shadowOf(app).nextStartedActivity.dataString)
            assertFalse(load(page.webView, "https://example.com/next"))
            assertFalse(load(page.webView, "mailto:someone@example.com"))
            assertNull(shadowOf(app).nextStartedActivity)
        }
        val handler = ComponentName("com.example.apps", "com.example.apps.Handler")
        // Once an activity handles both schemes, each link is consumed and opened with its own
        // URI.
        shadowOf(app.packageManager).addActivityIfNotPresent(handler)
        for (scheme in listOf("cyroren-bd2", "mailto")) {
            shadowOf(app.packageManager).addIntentFilterForActivity(handler, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme(scheme); addCategory(Intent.CATEGORY_DEFAULT) })
        }
        for (load in forms) {
            assertTrue(load(page.webView, "cyroren-bd2://open"))
            assertEquals("cyroren-bd2://open", shadowOf(app).nextStartedActivity.dataString)
            assertTrue(load(page.webView, "mailto:someone@example.com"))
            assertEquals("mailto:someone@example.com", shadowOf(app).nextStartedActivity.dataString)
        }
        // The interceptor is asked first. A URL it returns true for is consumed even when it is a
        // plain web link, and one it returns false for loads as before.
        fragment.setUrlInterceptor { _, uri -> uri.path == "/kept" }
        assertTrue(forms.all { it(page.webView, "https://example.com/kept") })
        assertFalse(forms.any { it(page.webView, "https://example.com/next") })
    }

    @Test
    fun permissionsAndActivityResultsGoThroughTheirActivities() {
        // The request runs off the main thread because the test thread must keep running the main
        // looper through waitFor for the helper activity to start.
        val permissions = GlobalScope.async(Dispatchers.IO) {
            app.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA))
        }
        val asking = Robolectric.buildActivity(PermissionsHandlerActivity::class.java, waitFor { shadowOf(app).nextStartedActivity }).setup().get()
        // Grants the first permission and denies the second. The result maps each permission name
        // to 0 for granted or -1 for denied.
        asking.onRequestPermissionsResult(1993, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA), intArrayOf(0, -1))
        assertEquals(mapOf(Manifest.permission.ACCESS_FINE_LOCATION to 0, Manifest.permission.CAMERA to -1), waitFor { permissions.takeIf { it.isCompleted } }.getCompleted())

        val picked = GlobalScope.async(Dispatchers.IO) { app.startActivityForResult(Intent("com.example.PICK")) }
        // The helper's intent is picked out among the started activities by its class name.
        val host = Robolectric.buildActivity(ActivityResultHandlerActivity::class.java, waitFor {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == ActivityResultHandlerActivity::class.java.name }
        }).setup().get()
        val wrapped = shadowOf(host).nextStartedActivityForResult
        assertEquals("com.example.PICK", wrapped.intent.action)
        // Plays the picked activity answering. The host forwards the code and extras through the
        // ResultReceiver, whose callback runs on the main looper that waitFor drives.
        shadowOf(host).receiveResult(wrapped.intent, Activity.RESULT_OK, Intent().putExtra("picked", "scale"))
        val (code, extras) = waitFor { picked.takeIf { it.isCompleted } }.getCompleted()!!
        assertEquals(Activity.RESULT_OK to "scale", code to extras?.getString("picked"))
        // The host finishes as soon as it has forwarded the result.
        assertTrue(host.isFinishing)
    }
}
