/*
 * Requests runtime permissions from any Context by starting PermissionsHandlerActivity, which
 * returns each permission's grant result to the callback.
 */
package com.cyroren.library.webble.helper

import android.content.Context

class PermissionResultHandler(private val context: Context) {

    fun requestPermissions(permissions: Array<String>, callback: (Map<String, Int>) -> Unit) {
        context.startActivity(PermissionsHandlerActivity.createIntent(context, permissions, callback))
    }
}
