/*
 * Holds, for the whole process, a weak reference to the preferences that consent values are read
 * from.
 */
package com.velvovik.internal.consent

import android.content.SharedPreferences
import java.lang.ref.WeakReference

/**
 * The default shared preferences, where consent platforms keep the IAB TCF and GPP values.
 */
object ConsentPreferences {
    /**
     * Null until set. The reference can also be cleared once nothing else holds the preferences.
     */
    @Volatile
    var preferencesRef: WeakReference<SharedPreferences>? = null
}
