/*
 * An AdError with code 0 and the given title, whose string form is the title followed by a Cause
 * line and the formatted cause.
 */
package com.velvovik.internal.content

import ads.AdError
import com.velvovik.internal.ExceptionFormatter

internal class TitledException(title: String, @JvmField val cause: Throwable) : AdError(0, title) {
    override fun toString(): String {
        return ExceptionFormatter.format(cause, StringBuilder().append(super.message).append("\nCause: "))
    }
}
