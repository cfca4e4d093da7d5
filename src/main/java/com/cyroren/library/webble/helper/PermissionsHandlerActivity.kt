/*
 * Runs a runtime permission request for a caller that need not be an Activity. createIntent puts
 * the permission names and a ResultReceiver wrapping the caller's callback into the intent.
 * onCreate reads both and asks the system for the permissions. onRequestPermissionsResult sends
 * the names and grant codes back through the receiver and finishes the activity. The receiver
 * turns the two lists into a map and invokes the callback on the main thread.
 */
package com.cyroren.library.webble.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.core.app.ActivityCompat

class PermissionsHandlerActivity : Activity() {

    /**
     * Both extras are read lazily, first in onCreate; a missing extra throws
     * IllegalArgumentException, so the activity must be started with an intent from createIntent.
     */
    private val requestedPermissions: ArrayList<String> by lazy {
        intent.getStringArrayListExtra(ARG_EXTRA_PERMISSION) ?: throw IllegalArgumentException()
    }

    private val resultReceiver: ResultReceiver by lazy {
        intent.getParcelableExtra<ResultReceiver>(ARG_EXTRA_RESULT_RECEIVER)
                ?: throw IllegalArgumentException()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityCompat.requestPermissions(this, requestedPermissions.toTypedArray(),
            INTERNAL_REQUEST_CODE)
    }

    /**
     * Sends results whatever the request code is, then finishes, so each launch serves a single
     * request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        resultReceiver.send(0, Bundle().apply {
            putStringArrayList(EXTRA_PERMISSION, ArrayList<String>().apply { addAll(permissions) })
            putIntegerArrayList(EXTRA_PERMISSION_RESULTS, ArrayList(grantResults.toList()))
        })
        finish()
    }

    /**
     * Drops the closing animation, matching the NO_ANIMATION flag set on start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {

        private const val INTERNAL_REQUEST_CODE = 1993

        private const val ARG_EXTRA_PERMISSION = "ARG_EXTRA_PERMISSION"
        private const val ARG_EXTRA_RESULT_RECEIVER = "ARG_EXTRA_RESULT_RECEIVER"

        private const val EXTRA_PERMISSION = "EXTRA_PERMISSION"
        private const val EXTRA_PERMISSION_RESULTS = "EXTRA_PERMISSION_RESULTS"

        /**
         * NEW_TASK lets a Context that is not an Activity, such as the application, start this
         * activity; the callback travels inside the Parcelable ResultReceiver.
         */
        fun createIntent(context: Context, permissions: Array<String>, callback: (Map<String, Int>) -> Unit): Intent {
            val resultReceiver: ResultReceiver = getResultReceiver(callback)
            return Intent(context, PermissionsHandlerActivity::class.java)
                    .putStringArrayListExtra(ARG_EXTRA_PERMISSION, ArrayList<String>().apply { addAll(permissions) })
                    .putExtra(ARG_EXTRA_RESULT_RECEIVER, resultReceiver)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /**
         * The receiver's Handler uses the main looper, so the callback always runs on the main
         * thread.
         */
        private fun getResultReceiver(callback: (Map<String, Int>) -> Unit): ResultReceiver =
                object : ResultReceiver(Handler(Looper.getMainLooper())) {
                    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                        super.onReceiveResult(resultCode, resultData)
                        val permissions = resultData.getStringArrayList(EXTRA_PERMISSION)
                        val permissionResults = resultData.getIntegerArrayList(EXTRA_PERMISSION_RESULTS)
                        // Pairs names with codes by position, and zip stops at the shorter list; a
                        // null name list gives an empty map. For example, [CAMERA, RECORD_AUDIO]
                        // with [0, -1] gives {CAMERA=0, RECORD_AUDIO=-1}.
                        callback(permissions?.zip(permissionResults?.toList()
                                ?: emptyList())?.toMap() ?: emptyMap())
                    }
                }

    }
}
