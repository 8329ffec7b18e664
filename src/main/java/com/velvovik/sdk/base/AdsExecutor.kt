/*
 * Routes work either to one daemon background thread, where tasks run one at a time in submission
 * order, or to the main looper.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * One background executor for network and bookkeeping work, and the main looper for the rest.
 */
object AdsExecutor {

    private val background = Executors.newSingleThreadExecutor { Thread(it, "AdsExecutor").apply { isDaemon = true } }

    @JvmField
    val main = MainExecutor()

    fun execute(task: Runnable) {
        background.execute(task)
    }

    fun post(task: Runnable) {
        // A new Handler is made for each call, but all of them are bound to the main looper, so
        // posted tasks still run in order.
        Handler(Looper.getMainLooper()).post(task)
    }

    /**
     * Runs at once when already on the main thread.
     */
    fun onMain(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else post(task)
    }
}

class MainExecutor {
    fun runOnBackground(task: Runnable) = AdsExecutor.execute(task)

    fun runOnMainThread(task: Runnable) = AdsExecutor.onMain(task)

    /**
     * Unlike runOnMainThread, this always posts, even when called from the main thread.
     */
    fun execute(task: Runnable) = AdsExecutor.post(task)
}
