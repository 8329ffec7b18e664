/*
 * Performs blocking HTTP calls. A builder holds the URL, timeout and optional body, and
 * AsyncRequestTask opens the connection and wraps the outcome in a BidResponse. A ResponseListener
 * receives that response once per run. Errors never escape run(); they travel inside the response.
 */
package com.velvovik.internal.services

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * An HTTP request: GET, or POST of body once body() gives one.
 */
class HttpRequestBuilder(@JvmField val url: String, @JvmField val timeoutMillis: Int = 10_000) {
    @JvmField
    var body: HttpBody? = null

    /**
     * Returns this, so a body can be chained onto the constructor call.
     */
    fun body(body: HttpBody): HttpRequestBuilder {
        this.body = body
        return this
    }
}

/**
 * An HTTP answer: its status code and body, or the error that stopped it.
 */
class BidResponse(@JvmField val code: Int, private val body: String?, @JvmField val error: Throwable?) {
    /**
     * Null for a missing, blank or unparsable body.
     */
    fun json(): JSONObject? = body?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
}

fun interface ResponseListener {
    fun onResponse(response: BidResponse)
}

/**
 * Runs the request on the calling thread and hands the answer to the listener.
 */
class AsyncRequestTask(private val request: HttpRequestBuilder, private val listener: ResponseListener) {
    fun run() {
        val response = try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            try {
                // The one timeout bounds both connecting and reading, 10 seconds by default.
                connection.connectTimeout = request.timeoutMillis
                connection.readTimeout = request.timeoutMillis
                // Only a body switches the method to POST; without one the connection keeps its
                // default, GET.
                request.body?.let { body ->
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", body.contentType)
                    connection.outputStream.use { it.write(body.content.toByteArray()) }
                }
                val code = connection.responseCode
                // Status 400 and above reads the error stream, which may be null and then gives a
                // null body.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                BidResponse(code, stream?.bufferedReader()?.use { it.readText() }, null)
            } finally {
                // Disconnect runs even when writing or reading throws.
                connection.disconnect()
            }
        } catch (e: Throwable) {
            // Any failure, including a malformed URL, yields code 0 with the error and no body.
            BidResponse(0, null, e)
        }
        listener.onResponse(response)
    }
}
