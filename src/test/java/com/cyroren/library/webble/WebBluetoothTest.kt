/*
 * Robolectric tests of the library's two hosts, the fragment and the view, and of its message
 * protocol. They cover answers keyed by callback id, cancelling, scanning, refused permission, and
 * a GATT session with bonding, notifications, chunked writes, disconnects and connect retries.
 * Each test drives a Page and a RemoteDevice from the test host and asserts on the scripts the
 * WebView evaluated, waiting on the main looper wherever the library works asynchronously. Without
 * a granted location permission, the library asks through the permissions activity before it
 * scans.
 */
package com.cyroren.library.webble

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import com.cyroren.library.webble.helper.PermissionsHandlerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class WebBluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val device = """"deviceId":"AA:BB:CC:DD:EE:01""""
    /**
     * Left without its closing brace so each call can add fields before closing it.
     */
    private val characteristic = """{$device,"serviceUUID":"$SERVICE","characteristicUUID":"$CHARACTERISTIC""""

    /**
     * Counts receivers for adapter state changes, which shows whether a host is still listening
     * for Bluetooth status.
     */
    private fun statusListeners() =
        shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(BluetoothAdapter.ACTION_STATE_CHANGED) }

    private fun Page.scriptStarting(prefix: String) = waitFor { scripts.firstOrNull { it.startsWith(prefix) } }

    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Grants location, opens a page and has it request the advertised device. That requestDevice
     * takes callback id 1, so later posts start at 2.
     */
    private fun pageWithRequestedDevice(): Pair<Page, RemoteDevice> {
        grantLocation()
        val (_, page) = Page.inFragment("https://example.com/")
        val remote = RemoteDevice().apply { advertise() }
        page.call("requestDevice")
        return page to remote
    }

    @Test
    fun fragmentHostsThePageWithTheBridge() {
        val (fragment, page) = Page.inFragment("https://example.com/")
        assertEquals("https://example.com/", shadowOf(page.webView).lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)
        fragment.loadUrl("https://example.com/two")
        assertEquals("https://example.com/two", shadowOf(page.webView).lastLoadedUrl)
        shadowOf(page.webView).setCanGoBack(true)
        assertTrue(fragment.canGoBack())
        fragment.goBack()
        assertEquals(1, shadowOf(page.webView).goBackInvocations)
        // One status listener while attached and none after removal shows the fragment unregisters
        // when it is removed.
        assertEquals(1, statusListeners())
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertEquals(0, statusListeners())
    }

    @Test
    fun viewHostsThePageAndReportsStatusAtPageStart() {
        val adapter = RemoteDevice().adapter
        val view = WebBluetoothView(Robolectric.buildActivity(Activity::class.java).setup().get())
        val page = Page(view)
        assertTrue(view.settings.javaScriptEnabled)
        shadowOf(view).webViewClient.onPageStarted(view, "https://example.com/", null)
        // The only script at page start is polyfill.js itself. The status follows only after its
        // evaluation callback, which the test fires by hand.
        assertEquals(app.assets.open("polyfill.js").reader().readText(), page.scripts.single())
        shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue(null)
        page.scriptStarting("window.bluetoothStatusHasChanged('ON')")
        shadowOf(adapter).setEnabled(false)
        // The broadcast state change reaches the page as a new status script.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        page.scriptStarting("window.bluetoothStatusHasChanged('OFF')")
        view.destroy()
        assertEquals(0, statusListeners())
    }

    @Test
    fun protocolAnswersEachCallbackAndCancelDropsQueuedWork() {
        grantLocation()
        val (_, page) = Page.inFragment("https://example.com/")
        // An unknown type and a device message for a device never requested both answer false with
        // empty data.
        assertEquals("window.receiveMessageResponse(false, {}, 1);", page.call("nothing:here"))
        assertEquals("window.receiveMessageResponse(false, {}, 2);", page.call("device", "{$device}"))
        page.post("requestDevice") // nothing in range: the scan holds the queue
        page.post("device", "{$device}")
        // Cancel drops the running scan and the queued message, so callbacks 3 and 4 are never
        // answered. Cancel takes id 5, so the next call is 6.
        page.post("cancel")
        // Leaves time for the cancel to take effect before the next call.
        Thread.sleep(300)
        assertEquals("window.receiveMessageResponse(false, {}, 6);", page.call("device", "{$device}"))
        assertTrue(page.scripts.none { it.endsWith(", 3);") || it.endsWith(", 4);") })
    }

    @Test
    fun requestDeviceAnswersTheScanResultAndKeepsTheDevice() {
        grantLocation()
        val (_, page) = Page.inFragment("https://example.com/")
        RemoteDevice().advertise()
        val answer = page.call("requestDevice", """{"filters":[{"services":["$SERVICE"]}]}""")
        assertTrue(answer, answer.startsWith("""window.receiveMessageResponse(true, {"id":"AA:BB:CC:DD:EE:01","name":"Scale","""))
        // Manufacturer data comes as one array holding the id's two bytes, low byte first, then
        // the data bytes.
        assertTrue(answer, answer.contains(""""manufacturerData":[93,0,1,2]"""))
        // The requested device is kept, so disconnectGATT finds it and answers true even though it
        // never connected.
        assertEquals("window.receiveMessageResponse(true, {}, 2);", page.call("device:disconnectGATT", "{$device}"))
    }

    @Test
    fun refusedPermissionAnswersUnauthorizedWithoutScanning() {
        val remote = RemoteDevice()
        val (_, page) = Page.inFragment("https://example.com/")
        val request = page.post("requestDevice")
        // No permission was granted, so the library starts the permissions activity. The test
        // builds that activity and answers as the user.
        val intent = waitFor { shadowOf(app).nextStartedActivity }
        val activity = Robolectric.buildActivity(PermissionsHandlerActivity::class.java, intent).setup().get()
        activity.onRequestPermissionsResult(1993, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A refusal still answers true with empty data, and it tells the page the status is
        // unauthorized.
        assertEquals("window.receiveMessageResponse(true, {}, 1);", page.answer(request))
        assertTrue(page.scripts.contains("window.bluetoothStatusHasChanged('UNAUTHORIZED');"))
        assertTrue(shadowOf(remote.adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun requestDevicesReportsEachResult() {
        grantLocation()
        val (_, page) = Page.inFragment("https://example.com/")
        RemoteDevice().advertise()
        page.post("requestDevices")
        assertTrue(page.scriptStarting("window.discoveredNewDeviceNotification(").contains(""""id":"AA:BB:CC:DD:EE:01""""))
        // cancelAll ends the running request before the test returns.
        page.protocol.cancelAll()
    }

    @Test
    fun gattSession() {
        val (page, remote) = pageWithRequestedDevice()
        // The device is unbonded but createBond succeeds, so the connect waits for a bond
        // broadcast, which the test sends once the bond receiver is registered.
        shadowOf(remote.device).setBondState(BluetoothDevice.BOND_NONE)
        shadowOf(remote.device).setCreatedBond(true)
        val connect = page.post("device:connectGATT", "{$device}")
        remote.acceptConnection()
        waitFor { shadowOf(app).registeredReceivers.firstOrNull { it.intentFilter.hasAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED) } }
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, remote.device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        // The connect is answered only after the bond is reported as bonded.
        assertEquals("window.receiveMessageResponse(true, {}, 2);", page.answer(connect))
        // Connecting again answers true without opening a second GATT.
        assertEquals("window.receiveMessageResponse(true, {}, 3);", page.call("device:connectGATT", "{$device}"))
        assertEquals(1, shadowOf(remote.device).bluetoothGatts.size)
        assertTrue(page.call("device:getPrimaryServices", "{$device}").contains("[\"$SERVICE\"]"))
        // Properties come as a map of each flag's bit value, with zero for flags that are absent.
        // Write, notify and indicate are the ones RemoteDevice sets.
        assertTrue(page.call("device:getCharacteristics", """{$device,"serviceUUID":"$SERVICE"}""").contains("""[{"properties":{"broadcast":0,"read":0,"writeWithoutResponse":0,"write":8,"notify":16,"indicate":32,"authenticatedSignedWrites":0,"extendedProperties":0,"notifyEncryptionRequired":0,"indicateEncryptionRequired":0}"""))
        assertTrue(page.call("device:startNotifications", "$characteristic}").startsWith("window.receiveMessageResponse(true"))
        remote.notify(byteArrayOf(1, 2, 3))
        page.scriptStarting("""window.receiveCharacteristicValueNotification("AA:BB:CC:DD:EE:01", "$CHARACTERISTIC", "AQID");""")
        // 1200 bytes arrive as writes of 509, 509 and 182, and joined together they equal the
        // original value.
        val value = ByteArray(1200) { it.toByte() }
        page.call("device:writeCharacteristicValue", """$characteristic,"value":"${Base64.encodeToString(value, Base64.NO_WRAP)}"}""")
        assertEquals(listOf(509, 509, 182), remote.writes.map { it.size })
        assertTrue(value.contentEquals(remote.writes.reduce(ByteArray::plus)))
        remote.dropConnection()
        page.scriptStarting("""window.receiveDeviceDisconnectEvent("AA:BB:CC:DD:EE:01");""")
        // After the drop, disconnectGATT still answers true, with callback id 8.
        assertEquals("window.receiveMessageResponse(true, {}, 8);", page.call("device:disconnectGATT", "{$device}"))
    }

    @Test
    fun failedBondClosesTheGatt() {
        val (page, remote) = pageWithRequestedDevice()
        // The device is unbonded and createBond is left failing in the shadow, so bonding cannot
        // start and the connect fails.
        shadowOf(remote.device).setBondState(BluetoothDevice.BOND_NONE)
        val connect = page.post("device:connectGATT", "{$device}")
        remote.acceptConnection()
        assertEquals("window.receiveMessageResponse(false, {}, 2);", page.answer(connect))
        assertTrue(shadowOf(remote.gatt).isClosed)
    }

    @Test
    fun connectFailsAfterItsRetries() {
        val (page, remote) = pageWithRequestedDevice()
        val connect = page.post("device:connectGATT", "{$device}")
        // The link is dropped each time a fresh GATT appears. After the third drop the connect
        // gives up and answers false.
        for (attempt in 1..3) {
            waitFor { shadowOf(remote.device).bluetoothGatts.takeIf { it.size == attempt } }
            remote.dropConnection()
        }
        assertEquals("window.receiveMessageResponse(false, {}, 2);", page.answer(connect))
    }
}
