/*
 * Carries a request body's content type and text; create() turns a null type into
 * application/json.
 */
package com.velvovik.internal.services

/**
 * The body of an HTTP request: its content type and text.
 */
class HttpBody(@JvmField val contentType: String, @JvmField val content: String) {
    companion object {
        @JvmStatic
        fun create(contentType: String?, content: String) = HttpBody(contentType ?: "application/json", content)
    }
}
