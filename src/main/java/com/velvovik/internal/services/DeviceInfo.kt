/*
 * Gathers device, network, locale, test-mode and consent facts for ad requests, mostly by reading
 * Android APIs each time a property is read. Reads through DeviceInfo's context and NetworkService
 * go through ServiceLocator.getApplicationContext, so they throw until attach has run. SdkConfig
 * and ConsentService use the nullable context instead and fall back to false or null.
 * DeviceIdHelper derives the hashed and UUID forms of the Android id that DeviceInfo and the
 * test-mode check use.
 */
package com.velvovik.internal.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.velvovik.sdk.FlowConfig
import mobileads.MobileAds
import org.json.JSONStringer
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * What the device and the app tell of themselves, read when asked. Values the device can't know
 * (its public IP, an advertising id without Play services, block lists) stay null.
 */
class DeviceInfo {
    private val context: Context
        get() = ServiceLocator.getApplicationContext()

    /**
     * Falls back to the OS release when the system property is unset.
     */
    val userAgent: String
        get() = System.getProperty("http.agent") ?: "Android ${Build.VERSION.RELEASE}"
    /**
     * 1 when PrivacySettings.trackingStatus forbids tracking, else 0.
     */
    val limitAdTracking: Int
        get() = ServiceLocator.privacy.trackingStatus
    val ip: String? = null
    val ipv6: String? = null
    val advertisingId: String? = null
    val appSetId: String? = null
    val appSetIdScope = 0
    /**
     * The md5 form is 32 lowercase hex characters; null when the platform returns no Android id.
     */
    val androidIdMd5: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let { DeviceIdHelper.md5(it) }

    /**
     * OpenRTB device type: 5 tablet, 4 phone.
     */
    val deviceType: Int
        get() = if (context.resources.configuration.smallestScreenWidthDp >= 600) 5 else 4
    /**
     * Null when the service is absent or is not a TelephonyManager, which makes carrier and mccmnc
     * null.
     */
    private val telephony: TelephonyManager?
        get() = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    /**
     * Empty operator strings become null.
     */
    val carrier: String?
        get() = telephony?.networkOperatorName?.takeIf { it.isNotEmpty() }
    val mccmnc: String?
        get() = telephony?.networkOperator?.takeIf { it.isNotEmpty() }
    /**
     * Read once when DeviceInfo is built, unlike the getters around it.
     */
    val hardwareVersion: String? = Build.HARDWARE
    val blockedCategories: List<String>? = null
    val blockedAdvertisers: List<String>? = null
    val blockedApps: List<String>? = null
    /**
     * Builds the store page address from the package name on every read.
     */
    val storeUrl: String?
        get() = "https://play.google.com/store/apps/details?id=" + context.packageName
    val appName: String?
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()
    /**
     * Null when the package lookup throws.
     */
    val appVersion: String?
        get() = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    val secure = 1
}

class NetworkService {
    /**
     * OpenRTB connection type: 2 wifi, 1 ethernet, 3 cellular, 0 unknown or none.
     */
    fun getConnectionType(): Int {
        // Returns 0 when there is no connectivity service, or no capabilities for the active
        // network.
        val manager = ServiceLocator.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return 0
        return when {
            // Checks run in order, so a network reporting both wifi and cellular counts as wifi,
            // 2.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }
}

/**
 * The user's country and time zone, from the device's settings.
 */
class LocationService {
    /**
     * Two-letter code of the default locale; an empty country becomes null.
     */
    val country: String?
        get() = Locale.getDefault().country.takeIf { it.isNotEmpty() }

    fun writeGeo(geo: JSONStringer) {
        // isO3Country throws MissingResourceException when no three-letter code exists; the
        // country key is then left out.
        runCatching { Locale.getDefault().isO3Country }.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
            geo.key("country").value(it)
        }
        // Offset in minutes at the current instant, daylight saving included. UTC+5:30 gives
        // 19,800,000 ms / 60,000 = 330, and UTC-5 gives -300.
        geo.key("utcoffset").value(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60_000)
    }
}

class SdkConfig {
    /**
     * A device listed among the test devices gets test ads.
     */
    fun isTestMode(): Boolean = ServiceLocator.contextService.context?.let {
        // Before attach the nullable context is null, so the device is never in test mode then.
        MobileAds.settings.testDeviceIds.contains(DeviceIdHelper.getDeviceId(it))
    } ?: false
}

class ConsentService {
    /**
     * Only gdpr 2, denied, blocks; -1, 0 and 1 all allow.
     */
    fun isAllowed(): Boolean = ServiceLocator.privacy.gdpr != 2

    /**
     * The TCF consent string, when a consent platform saved one.
     */
    fun getNetworkConsent(network: String): String? =
        ServiceLocator.contextService.context?.let {
            // Reads the IAB TCF key from the default shared preferences. Null before attach or
            // when no string was saved.
            PreferenceManager.getDefaultSharedPreferences(it).getString("IABTCF_TCString", null)
        }
}

class ConsentFlowService {
    @Volatile
    var flow: FlowConfig? = FlowConfig(true)
}

object DeviceIdHelper {

    /**
     * A stable id of this app on this device, from the Android id.
     */
    fun getDeviceId(context: Context): String {
        // Falls back to the package name when no Android id is available, so the result is still
        // the same on every call.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: context.packageName
        // nameUUIDFromBytes makes a version 3 UUID from the MD5 of the UTF-8 bytes, so equal input
        // always yields the same id.
        return UUID.nameUUIDFromBytes(androidId.toByteArray()).toString()
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 32 characters for the 16-byte MD5.
     */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
