/*
 * Connects a WebView page to Bluetooth actions. The page sends JSON requests through postMessage,
 * and each request is posted to jobQueue, resolved on IO and answered with
 * window.receiveMessageResponse. Native events reach the page as evaluated window functions.
 * Scanned devices go through a launch on this scope, and the other events go through jobQueue. The
 * attach-state listener sets isDestroyed and tears down the queue, scope children and repository,
 * so scripts stop once the view is detached.
 */
package com.cyroren.library.webble

import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.cyroren.library.webble.helper.JobQueue
import com.cyroren.library.webble.helper.createJobQueue
import com.cyroren.library.webble.model.WebBluetoothActions
import com.cyroren.library.webble.model.WebBluetoothActionsResolver
import com.cyroren.library.webble.model.WebBluetoothDeviceRepository

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebBluetoothProtocol(private val webView: WebView) : CoroutineScope {

    private var isDestroyed: Boolean = false
    /**
     * SupervisorJob keeps one failing child from cancelling the scope. Main is used because
     * WebView calls must run on the UI thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    private val jsonParser: JsonParser by lazy { JsonParser() }

    private var jobQueue: JobQueue = createJobQueue()

    private val webBluetoothDeviceRepository = WebBluetoothDeviceRepository()

    /**
     * The actions get this protocol, so they can call the send methods back.
     */
    private val webBluetoothActionsResolver: WebBluetoothActionsResolver = WebBluetoothActionsResolver(
            WebBluetoothActions(
                    webView.context.applicationContext,
                    webBluetoothDeviceRepository,
                    this
            )
    )

    init {
        initLifeCycle()
    }

    /**
     * WebView calls JavascriptInterface methods on its own background thread, not the main thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        Log.d(javaClass.simpleName, message)
        handleMessage(message)
    }

    // region Public methods

    @Synchronized
    fun cancelAll() {
        jobQueue.close()
        jobQueue = createJobQueue()
    }

    // region Web Bluetooth Events

    fun sendBleDeviceScanned(bleDevice: String) {
        launch {
            if (!isDestroyed) {
                // Parsing and reserializing puts only JSON text into the script. Input that fails
                // to parse drops the event.
                val device = runCatching { jsonParser.parse(bleDevice).toString() }.getOrNull() ?: return@launch
                Log.d(javaClass.simpleName, "window.discoveredNewDeviceNotification($device);")
                webView.evaluateJavascript(
                        "window.discoveredNewDeviceNotification($device);"
                ) {
                    // Nothing to do
                }
            }
        }
    }

    fun sendBleEvent(deviceId: String, uuid: String, value: String) {
        executeScript("window.receiveCharacteristicValueNotification(${jsString(deviceId)}, ${jsString(uuid)}, ${jsString(value)});")
    }

    fun sendBluetoothEvent(deviceId: String, value: String) {
        executeScript("window.receiveBluetoothData(${jsString(deviceId)}, ${jsString(value)});")
    }

    fun sendDisconnectEvent(deviceId: String) {
        executeScript("window.receiveDeviceDisconnectEvent(${jsString(deviceId)});")
    }

    fun sendBluetoothStatus(status: BluetoothStatus) {
        executeScript("window.bluetoothStatusHasChanged(${status.value});")
    }

    // endRegion

    // endRegion

    // region private methods

    private fun handleMessage(message: String) {
        // The fields type, callbackID and data must all be present. type is split on colons, so
        // "a:b" gives ["a","b"].
        val jsonObject = jsonParser.parse(message).asJsonObject
        val actions = jsonObject.get("type").asString.split(":")
        val callbackId = jsonObject.get("callbackID").asInt
        val args = jsonObject.get("data").asJsonObject
        when (actions[0]) {
            "cancel" -> cancelAll()
            else -> handleMessage(actions, callbackId, args)
        }
    }

    @Synchronized
    private fun handleMessage(actions: List<String>, callbackId: Int, args: JsonObject) {
        jobQueue.post {
            // runCatching turns any failure into a response with success false and an empty
            // object, so each request that runs is answered once.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    webBluetoothActionsResolver.resolve(actions, args)
                }
            }
            result.onFailure {
                Log.d(javaClass.simpleName, Log.getStackTraceString(it))
            }
            val hasSucceed = result.isSuccess
            val newResult = result.getOrElse {
                JsonObject()
            }
            // sendResponse goes back through executeScript, so the answer joins the queue behind
            // earlier scripts.
            withContext(Dispatchers.Main) {
                sendResponse(callbackId, hasSucceed, newResult)
            }
        }
    }

    /**
     * JsonPrimitive quotes and escapes, so ab"c becomes "ab\"c" and stays one JavaScript string
     * literal.
     */
    private fun jsString(value: String): String = JsonPrimitive(value).toString()

    private fun sendResponse(callbackId: Int, hasSucceed: Boolean, newResult: JsonElement) {
        // newResult is JSON text, so it is inlined as a JavaScript object literal.
        executeScript("window.receiveMessageResponse($hasSucceed, $newResult, $callbackId);")
    }

    @Synchronized
    private fun executeScript(script: String) {
        jobQueue.post {
            withContext(Dispatchers.Main) {
                // isDestroyed is checked when the job runs, not when it is posted, so a script
                // queued before a detach is skipped.
                if (!isDestroyed) {
                    Log.d(javaClass.simpleName, script)
                    webView.evaluateJavascript(script) {
                        // Nothing to do
                    }
                }
            }
        }
    }

    private fun initLifeCycle() {
        webView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Attached again after a detach: a fresh queue replaces the one detaching closed.
                if (isDestroyed) cancelAll()
                isDestroyed = false
            }

            override fun onViewDetachedFromWindow(v: View) {
                isDestroyed = true
                // Detaching cancels what was launched on this scope, so none of it runs afterwards.
                destroy()
            }
        })
    }

    private fun destroy() {
        // Only the children are cancelled, not the scope's SupervisorJob, so launch still works
        // after the view is attached again.
        jobQueue.close()
        coroutineContext.cancelChildren()
        webBluetoothDeviceRepository.clearAll()
    }

    // endRegion
}
