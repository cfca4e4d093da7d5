/*
 * Lets code that has no activity of its own get an activity result. createIntent packs the target
 * intent and a ResultReceiver into an intent for this activity, onCreate starts the target, and
 * onActivityResult forwards the result code and extras to the receiver and then finishes. Both
 * extras are read lazily, so an intent missing either one throws IllegalArgumentException when
 * onCreate or the result first needs it.
 */
package com.cyroren.library.webble.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

/**
 * Starts an activity for a result from any Context and sends the result code and extras back
 * through a ResultReceiver.
 */
class ActivityResultHandlerActivity : Activity() {

    private val wrappedIntent: Intent by lazy {
        intent.getParcelableExtra<Intent>(ARG_EXTRA_INTENT) ?: throw IllegalArgumentException()
    }

    private val resultReceiver: ResultReceiver by lazy {
        intent.getParcelableExtra<ResultReceiver>(ARG_EXTRA_RESULT_RECEIVER)
                ?: throw IllegalArgumentException()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivityForResult(wrappedIntent, INTERNAL_REQUEST_CODE)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked because this activity only ever starts the one request.
        // Extras are null when the result carries no data intent.
        resultReceiver.send(resultCode, data?.extras)
        finish()
    }

    override fun finish() {
        super.finish()
        // Zero for both animations drops the closing transition, to match the no-animation flag
        // set when the activity is started.
        overridePendingTransition(0, 0)
    }

    companion object {

        private const val INTERNAL_REQUEST_CODE = 1994

        private const val ARG_EXTRA_INTENT = "ARG_EXTRA_INTENT"
        private const val ARG_EXTRA_RESULT_RECEIVER = "ARG_EXTRA_RESULT_RECEIVER"

        fun createIntent(context: Context, intent: Intent, callback: (Int, Bundle?) -> Unit): Intent {
            // The main-looper Handler makes the callback run on the main thread.
            val resultReceiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    callback(resultCode, resultData)
                }
            }
            return Intent(context, ActivityResultHandlerActivity::class.java)
                    .putExtra(ARG_EXTRA_INTENT, intent)
                    .putExtra(ARG_EXTRA_RESULT_RECEIVER, resultReceiver)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        }
    }
}
