/*
 * Starts the caller's intent indirectly, through a wrapper activity intent that carries the result
 * callback.
 */
package com.cyroren.library.webble.helper

import android.content.Context
import android.content.Intent
import android.os.Bundle

class ActivityResultHandler(private val context: Context) {
    fun startActivityForResult(intent: Intent, callback: (resultCode: Int, extras: Bundle?)->Unit) {
        val wrapperIntent = ActivityResultHandlerActivity.createIntent(context, intent, callback).apply {
            // Android requires this flag when the context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(wrapperIntent)
    }
}
