/*
 * Tells whether the code runs in the app's main process by comparing the process name with the
 * package name, counting an unknown name as main.
 */
package com.velvovik.sdk

import android.app.Application
import android.content.Context

object ProcessUtils {

    /**
     * The main process carries the package name; other processes of the app add a suffix.
     */
    fun isMainProcess(context: Context): Boolean {
        val name = Application.getProcessName() ?: return true
        return name == context.packageName
    }
}
