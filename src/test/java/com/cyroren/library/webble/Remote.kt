// Test host, standing in for what can't run here: Robolectric plays the phone (its Bluetooth
// shadows), Page plays the web page (it posts what polyfill.js would post and reads the scripts
// the WebView evaluated) and RemoteDevice plays a BLE device in range.
package com.cyroren.library.webble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * These are the UUIDs of the one service and characteristic RemoteDevice exposes, and tests build
 * their messages from them.
 */
const val SERVICE = "0000180d-0000-1000-8000-00805f9b34fb"
const val CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb"

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Holds every script the WebView evaluated, in order, so Page can find answers and events in
     * it.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Runs the main looper until [value] gives something. */
fun <T> waitFor(seconds: Int = 10, value: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        // The main looper only moves when idled here, so anything the library posts to it, such as
        // callbacks or scripts, runs inside this loop.
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        // The check comes after each try, so a value that becomes ready on the last pass is still
        // returned. A timeout throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

class Page(val webView: WebView) {
    /**
     * Read afresh on each use from the object the library registered with the WebView under this
     * name.
     */
    val protocol get() = shadowOf(webView).getJavascriptInterface("AndroidBluetooth") as WebBluetoothProtocol
    val scripts get() = Shadow.extract<RecordingWebView>(webView).scripts
    private var callbackId = 0

    fun post(type: String, data: String = "{}"): Int {
        // Callback ids start at 1 and rise with each post, so each answer can be matched to its
        // message.
        protocol.postMessage("""{"type":"$type","callbackID":${++callbackId},"data":$data}""")
        return callbackId
    }

    fun answer(callbackId: Int, seconds: Int = 10): String = waitFor(seconds) {
        // The comma in the suffix keeps the answer for id 1 from matching one that ends in 11.
        scripts.firstOrNull { it.startsWith("window.receiveMessageResponse(") && it.endsWith(", $callbackId);") }
    }

    fun call(type: String, data: String = "{}") = answer(post(type, data))

    companion object {
        fun inFragment(url: String): Pair<WebBluetoothFragment, Page> {
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            val fragment = WebBluetoothFragment.newInstance(url)
            // commitNow attaches the fragment at once, so its view exists when this returns.
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            return fragment to Page(fragment.requireView() as WebView)
        }
    }
}

class RemoteDevice(address: String = "AA:BB:CC:DD:EE:01") {
    /**
     * The adapter is enabled so the library sees Bluetooth as on.
     */
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }
    val device: BluetoothDevice = adapter.getRemoteDevice(address).also {
        shadowOf(it).setName("Scale")
        shadowOf(it).setBluetoothClass(BluetoothClass(0x0900))
        // Bonded, so connecting needs no bonding unless a test sets another state.
        shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
    }
    val characteristic = BluetoothGattCharacteristic(
        UUID.fromString(CHARACTERISTIC),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    ).apply {
        addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    val writes = mutableListOf<ByteArray>()
    /**
     * Waits for the last GATT the library opened to the device. After a reconnect, each read may
     * return a newer one.
     */
    val gatt: BluetoothGatt get() = waitFor { shadowOf(device).bluetoothGatts.lastOrNull() }

    /** Puts the device in range: Robolectric reports it to each scan started afterwards. */
    fun advertise() {
        // flags, the 16-bit service 0x180D, manufacturer 0x005D data 01 02, name "Scale"
        val record = byteArrayOf(2, 1, 6, 3, 3, 0x0D, 0x18, 5, -1, 0x5D, 0, 1, 2, 6, 9, 83, 99, 97, 108, 101)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0))
    }

    /** Accepts the GATT connection with one service, recording each characteristic write. */
    fun acceptConnection() {
        // The library's own callback is kept before it is replaced, so the wrapper can pass each
        // event on to it.
        val gatt = gatt
        val app = shadowOf(gatt).gattCallback
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString(SERVICE), 0).apply { addCharacteristic(characteristic) })
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = app.onConnectionStateChange(g, s, n)
            override fun onMtuChanged(g: BluetoothGatt, m: Int, s: Int) = app.onMtuChanged(g, m, s)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = app.onServicesDiscovered(g, s)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = app.onCharacteristicChanged(g, c)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = app.onDescriptorWrite(g, d, s)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                // Copied so that a later change to the characteristic's value cannot alter what
                // was recorded.
                writes += c.value.copyOf()
                app.onCharacteristicWrite(g, c, s)
            }
        })
        // Reports the connection through the wrapper, which is now the callback the library
        // receives events from.
        shadowOf(gatt).notifyConnection(device.address)
    }

    fun notify(value: ByteArray) {
        characteristic.value = value
        // Calls the current callback directly, the way a notification from the device would
        // arrive.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
    }

    /**
     * Status 0 with the disconnected state acts as a link dropped by the device. The library sees
     * it through the wrapper if acceptConnection ran.
     */
    fun dropConnection() = shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED)
}
