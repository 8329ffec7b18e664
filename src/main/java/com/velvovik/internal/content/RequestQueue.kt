/*
 * Loads ads one at a time: one request is active in currentRequest while later ones wait in queue,
 * all guarded by lock. When a request finishes without error, onRequestCompleted starts the next
 * queued request that still has a callback, running it on AdsExecutor, or else clears the queue
 * state. A completion with an error flushes the queue through failAll instead.
 */
package com.velvovik.internal.content

import android.util.Log
import ads.AdError
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.sdk.base.AdsExecutor
import mobileads.MobileAds

private const val TAG = "CAS.AI"

internal class RequestQueue {
    @JvmField var currentRequest: AdRequest? = null
    @JvmField val lock = Any()
    @JvmField var queue = ArrayDeque<AdRequest>()
    @JvmField var pending = ArrayList<AdLoadCallback>()

    fun onRequestCompleted(completedRequest: AdRequest, error: AdError?) {
        if (error != null) {
            return failAll(error)
        }
        synchronized(lock) {
            val activeRequest = currentRequest
            // The queue moves on when nothing is active, when the finished request is the active
            // one, or when the active one has lost its callback. Any other completion only removes
            // its callback from pending.
            if (activeRequest == null || completedRequest === activeRequest || activeRequest.callback == null) {
                if (queue.isEmpty()) {
                    if (MobileAds.settings.debugMode) {
                        Log.println(
                            Log.VERBOSE,
                            TAG,
                            completedRequest.logTag + ": Load queue done with empty"
                        )
                    }
                    currentRequest = null
                    pending.clear()
                    return
                }

                // Clearing currentRequest first makes the loop below take at least one request.
                // Requests without a callback are discarded until one with a callback is found or
                // the queue is empty.
                currentRequest = null

                while (queue.isNotEmpty() && currentRequest?.callback == null) {
                    currentRequest = queue.removeFirst()
                }
                val next = currentRequest
                if (next != null) {
                    val callback = next.callback
                    if (callback != null) {
                        if (MobileAds.settings.debugMode) {
                            Log.println(
                                Log.VERBOSE,
                                TAG,
                                next.logTag + ": Load queue continue, left " + queue.size
                            )
                        }

                        // The load runs on the executor, so lock is not held while it runs.
                        AdsExecutor.execute {
                            loadRequest(next, callback)
                        }
                        return
                    }
                }
                if (MobileAds.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE,
                        TAG,
                        completedRequest.logTag + ": Load queue done"
                    )
                }
                currentRequest = null
            } else {
                if (MobileAds.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE,
                        TAG,
                        completedRequest.logTag + ": Load queue completed not active request"
                    )
                }
                val callback = completedRequest.callback
                if (callback != null) {
                    pending.remove(callback)
                }
            }
        }
    }

    fun failAll(error: AdError) {
        // The state is swapped out under the lock, and the old queue is failed only after the lock
        // is released, so fail callbacks never run while lock is held. Only queued requests
        // receive fail; the active request and the pending callbacks are simply dropped.
        for (r in synchronized(lock) {
            val temp = queue
            queue = ArrayDeque()
            pending = ArrayList()
            currentRequest = null
            return@synchronized temp
        }) {
            r.fail(error)
        }
    }

    companion object {
        private fun loadRequest(request: AdRequest, callback: AdLoadCallback) {
            MediationUtils.loadContent(request, callback)
        }
    }
}
