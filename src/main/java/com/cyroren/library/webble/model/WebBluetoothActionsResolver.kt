/*
 * Runs a chain of action names by reflection, starting from a WebBluetoothActions object. Each
 * name selects a public method carrying that annotation name on the current object. The method is
 * called as a suspend function with the request data, and its return value becomes the object for
 * the next name. The final value is turned into a JSON tree. For example, ["device", "x"] calls
 * getDevice, then the method named "x" on the returned BleDevice.
 */
package com.cyroren.library.webble.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.cyroren.library.webble.annotation.WebBluetoothActionName
import java.lang.reflect.Method
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class WebBluetoothActionsResolver(
    private val webBluetoothActions: WebBluetoothActions
) {

    private val gson: Gson by lazy {
        initGson()
    }

    suspend fun resolve(actions: List<String>, data: JsonObject): JsonElement {

        val result = run {
            // The same data is passed to every step; an empty list returns webBluetoothActions
            // itself serialized.
            actions.fold<String, Any?>(webBluetoothActions) { acc, s ->
                val method = acc?.javaClass?.methods?.firstOrNull {
                    it.getAnnotation(WebBluetoothActionName::class.java)?.actionName == s
                }

                if (method != null && method.isValidMethod()) {
                    // invoke the annotated suspend method reflectively, passing the continuation as last argument
                    // (one that suspends returns COROUTINE_SUSPENDED and resumes the continuation itself)
                    suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                        method.invoke(acc, data, continuation)
                    }
                } else {
                    // Raised when no method has the name, the signature does not match, or an
                    // earlier step returned null.
                    throw IllegalStateException()
                }
            }
        }
        // A null final result, such as a refused requestDevice, becomes an empty JSON object.
        return result?.let { gson.toJsonTree(it) } ?: JsonObject()
    }

    private fun initGson(): Gson {
        return GsonBuilder()
            .registerWebBluetoothSerializers()
            .create()
    }


    private fun Method.isValidMethod(): Boolean {
        // This is the shape of a compiled suspend function taking exactly a JsonObject, with the
        // continuation added as the last parameter. Subtypes of JsonObject do not match.
        return parameterTypes.size == 2 && parameterTypes[0] == JsonObject::class.java && parameterTypes[1] == Continuation::class.java
    }
}
