/*
 * Exposes activity results and permission requests as callback extensions and as suspending
 * functions. The suspending versions wait on a semaphore that the handler's callback releases,
 * bounded by a shared timeout.
 */
package com.cyroren.library.webble.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Semaphore

/**
 * 1000 × 60 × 15 = 900000 ms, which is fifteen minutes.
 */
private const val TIMEOUT_USER_REQUEST_MS = ((1000*60)*15).toLong()

fun Context.startActivityForResultAsync(intent: Intent, callback: (resultCode: Int, extras: Bundle?)->Unit) {
    ActivityResultHandler(this).startActivityForResult(intent, callback)
}

fun Context.requestPermissionsAsync(permissions: Array<String>, callback: (Map<String, Int>) -> Unit) {
    PermissionResultHandler(this).requestPermissions(permissions, callback)
}

suspend fun Context.startActivityForResult(intent: Intent): Pair<Int, Bundle?>? {
    // With one permit and one already acquired, the semaphore starts empty, so acquire suspends
    // until the callback calls release.
    val waiter = Semaphore(1, 1)
    var resultCode : Int? = null
    var data : Bundle? = null

    ActivityResultHandler(this).startActivityForResult(intent) { code, extras->
        resultCode = code
        data = extras
        waiter.release()
    }

    // If no result arrives in time, withTimeout throws TimeoutCancellationException instead of
    // returning.
    withTimeout(TIMEOUT_USER_REQUEST_MS) {
        waiter.acquire()
    }

    return resultCode?.let {
        Pair(it, data)
    }
}

suspend fun Context.requestPermissions(permissions: Array<String>): Map<String, Int>? {
    val waiter = Semaphore(1, 1)
    var permissionsResults : Map<String, Int>? = null

    PermissionResultHandler(this).requestPermissions(permissions) {
        permissionsResults = it
        waiter.release()
    }

    withTimeout(TIMEOUT_USER_REQUEST_MS) {
        waiter.acquire()
    }

    return permissionsResults
}
