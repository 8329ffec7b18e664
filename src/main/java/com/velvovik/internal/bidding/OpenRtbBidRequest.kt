/*
 * Builds a JSON bid request in OpenRTB layout for one mediation ad request and sends it
 * asynchronously. sendRequest writes the top-level object in a fixed order: impression, app, user,
 * regs, device, then block lists. Along the way it calls the open hooks putImpression, putAppInfo,
 * putUser and putRegsExt, each of which writes keys into an object the caller has already opened
 * and will close. Privacy state from ServiceLocator.privacy and the GPP values kept in shared
 * preferences decide which regulation fields and device identifiers appear. The finished string is
 * posted through createRequest and an AsyncRequestTask that also receives this request.
 */
package com.velvovik.internal.bidding

import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import com.velvovik.internal.consent.ConsentPreferences
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.AsyncRequestTask
import com.velvovik.internal.services.DeviceIdHelper
import com.velvovik.internal.services.HttpBody
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Locale

import kotlin.math.floor
import kotlin.math.roundToInt

import mobileads.MobileAds

import org.json.JSONStringer

internal abstract class OpenRtbBidRequest(data: MediationData, request: AdRequest, endpoint: String, damping: Int)
    : BidRequest(data, request, endpoint, damping) {

    final override fun sendRequest(endpoint: String) {
        val postJson = JSONStringer().`object`()

        postJson.key("id").value(this.requestId)
        // Under OpenRTB, at 1 asks for a first-price auction and tmax gives bidders 4000 ms to
        // answer.
        postJson.key("at").value(1).key("tmax").value(4000)
        postJson.key("cur").array().value("USD").endArray()
        // Outside test mode the test key is left out entirely rather than sent as 0.
        if (ServiceLocator.config.isTestMode())
            postJson.key("test").value(1)

        // The imp array always holds exactly one object, and putImpression fills it while it is
        // still open.
        postJson.key("imp").array().`object`()
        putImpression(postJson)
        postJson.endObject().endArray()

        postJson.key("app").`object`()
        putAppInfo(postJson)
        postJson.endObject()

        postJson.key("user").`object`()
        putUser(postJson)
        postJson.endObject()

        postJson.key("regs").`object`()
        val privacy = ServiceLocator.privacy
        // A null child-directed status leaves coppa out instead of sending 0.
        privacy.getChildDirected()?.let {
            postJson.key("coppa").value(if (it) 1 else 0)
        }
        // This value comes from isGdprApplied and is written twice, once directly under regs and
        // once under regs.ext.
        val isUserConsent = privacy.isGdprApplied()
        postJson.key("gdpr").value(if (isUserConsent) 1 else 0)
        // The preferences are cached behind a weak reference; if it has been cleared, the default
        // preferences are loaded again and re-cached, and the same lookup is repeated for the
        // section ids.
        val gppSid = (ConsentPreferences.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(
                ServiceLocator.contextService.getContext().applicationContext
            ).also { ConsentPreferences.preferencesRef = WeakReference(it) })
            .getString("IABGPP_HDR_GppString", null)
        // gpp_sid is only written alongside a GPP string; a stored value such as "2_x_6" yields
        // [2,6], while one with no numeric parts produces no key.
        if (gppSid != null) {
            postJson.key("gpp").value(gppSid)
            // Section ids are stored as an underscore separated list
            (ConsentPreferences.preferencesRef?.get()
                ?: PreferenceManager.getDefaultSharedPreferences(
                    ServiceLocator.contextService.getContext().applicationContext
                ).also { ConsentPreferences.preferencesRef = WeakReference(it) })
                .getString("IABGPP_GppSID", null)
                ?.split('_')
                ?.mapNotNull { it.toIntOrNull() }
                ?.takeIf { it.isNotEmpty() }
                ?.let { sids ->
                    val jsonArray = postJson.key("gpp_sid").array()
                    sids.forEach { s -> jsonArray.value(s) }
                    jsonArray.endArray()
                }
        }
        // When CCPA does not apply, us_privacy is omitted from both regs and regs.ext.
        val privacyValue: String? = if (privacy.isCcpaApplied()) privacy.getUsPrivacyString() else null
        if (privacyValue != null)
            postJson.key("us_privacy").value(privacyValue)
        postJson.key("ext").`object`()
            .key("gdpr").value(if (isUserConsent) 1 else 0)
        if (privacyValue != null)
            postJson.key("us_privacy").value(privacyValue)
        putRegsExt(postJson)
        postJson.endObject()
        postJson.endObject()

        // JSONStringer methods return the same stringer, so device and postJson write into one
        // shared output and must keep the nesting balanced.
        val device = postJson.key("device").`object`()
        device.key("geo").`object`()
        // writeGeo writes its keys into the open geo object, which the next line closes.
        ServiceLocator.location.writeGeo(postJson)
        postJson.endObject()
        val deviceInfo = ServiceLocator.deviceInfo
        device.key("ua").value(deviceInfo.userAgent)
        device.key("dnt").value(0).key("lmt").value(deviceInfo.limitAdTracking)
        deviceInfo.ip?.let { ip ->
            device.key("ip").value(ip)
        }
        deviceInfo.ipv6?.let { ipv6 ->
            device.key("ipv6").value(ipv6)
        }
        // ifa and dpidmd5 are only sent when isTrackingAllowed returns true.
        if (isTrackingAllowed()) {
            deviceInfo.advertisingId?.let { advertId ->
                device.key("ifa").value(advertId)
            }
            deviceInfo.androidIdMd5?.let { dpidmd5 ->
                device.key("dpidmd5").value(dpidmd5)
            }
        }
        device.key("devicetype").value(deviceInfo.deviceType)
            .key("make").value(Build.MANUFACTURER)
            .key("model").value(Build.MODEL)
            .key("os").value("Android")
            .key("osv").value(Build.VERSION.RELEASE)
            .key("language").value(Locale.getDefault().language)
        deviceInfo.carrier?.let { carrier ->
            device.key("carrier").value(carrier)
        }
        deviceInfo.mccmnc?.let { mccmnc ->
            device.key("mccmnc").value(mccmnc)
        }
        ServiceLocator.network.getConnectionType()
            .let { connectionType ->
                device.key("connectiontype").value(connectionType)
            }
        deviceInfo.hardwareVersion?.let { hwv ->
            device.key("hwv").value(hwv)
        }
        // Width and height are sent in physical pixels here, with density as pxratio, unlike
        // putScreenSize, which converts to dp.
        val displayMetrics = ServiceLocator.contextService.getContext().resources.displayMetrics
        device.key("w").value(displayMetrics.widthPixels)
            .key("h").value(displayMetrics.heightPixels)
            .key("pxratio").value(displayMetrics.density)
        device.key("ppi").value(displayMetrics.densityDpi)
        // device.ext is always written, even when empty; ifv and appsetidscope appear together
        // only when an app set id exists.
        device.key("ext").`object`().run {
            deviceInfo.appSetId?.let { ifv ->
                key("ifv").value(ifv)
                key("appsetidscope").value(deviceInfo.appSetIdScope)
            }
            endObject()
        }
        device.endObject()

        // A null list leaves its key out, while an empty list produces an empty array.
        deviceInfo.blockedCategories?.let { bcat ->
            val jsonArray = postJson.key("bcat").array()
            bcat.forEach { jsonArray.value(it) }
            jsonArray.endArray()
        }
        ServiceLocator.deviceInfo.blockedAdvertisers?.let { badv ->
            val jsonArray = postJson.key("badv").array()
            badv.forEach { jsonArray.value(it) }
            jsonArray.endArray()
        }
        ServiceLocator.deviceInfo.blockedApps?.let { bapp ->
            val jsonArray = postJson.key("bapp").array()
            bapp.forEach { jsonArray.value(it) }
            jsonArray.endArray()
        }
        var requestJson = postJson.endObject().toString()
        // JSONStringer escapes every slash as "\/", and this replacement turns those sequences
        // back into plain slashes across the whole body.
        requestJson = requestJson.replace("\\/", "/")
        if (MobileAds.settings.debugMode)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag: Fetch bid")
        // The body is created with a null content type.
        val requestBuilder = createRequest(endpoint)
            .body(HttpBody.create(null, requestJson))
        AsyncRequestTask(requestBuilder, this).run()
    }

    open fun isTrackingAllowed(): Boolean {
        // Any trackingStatus other than 1 counts as tracking allowed.
        return ServiceLocator.privacy.trackingStatus != 1
    }

    /**
     * Writes into the app object opened by sendRequest; privacypolicy is always 1, and keywords
     * are joined with joinToString's default ", " separator, so ["a","b"] becomes "a, b".
     */
    open fun putAppInfo(app: JSONStringer) {
        app.key("bundle").value(ServiceLocator.contextService.getContext().applicationContext.packageName)
        ServiceLocator.deviceInfo.run {
            storeUrl?.let { bundle ->
                app.key("storeurl").value(bundle)
            }
            app.key("privacypolicy").value(1)
            appName?.let { name ->
                app.key("name").value(name)
            }
            appVersion?.let { version ->
                app.key("ver").value(version)
            }
        }
        MobileAds.targeting.getKeywords()
            ?.let { keywords ->
                app.key("keywords").value(keywords.joinToString())
            }
    }

    open fun putUser(user: JSONStringer) {
        val targeting = MobileAds.targeting
        // The id falls back in order: the targeting user id, then the advertising id, then the app
        // set id, then the Android id hash only when tracking is allowed, and finally
        // DeviceIdHelper's device id.
        val userId = targeting.getUserId()
            ?: ServiceLocator.deviceInfo.run {
                advertisingId ?: appSetId ?: (if (isTrackingAllowed()) androidIdMd5 else null)
            } ?: DeviceIdHelper.getDeviceId(ServiceLocator.getApplicationContext())
        user.key("id").value(userId)
        // Gender 1 maps to M and 2 to F; any other value leaves the key out.
        when (targeting.getGender()) {
            1 -> {
                user.key("gender").value("M")
            }
            2 -> {
                user.key("gender").value("F")
            }
        }
        // yob is the current calendar year minus age, so an age of 30 gives the year thirty years
        // back; an age of 0 or below sends no yob, and a failure is logged and yob is skipped.
        val age = targeting.getAge()
        if (age > 0) {
            kotlin.runCatching {
                user.key("yob").value(Calendar.getInstance()[Calendar.YEAR] - age)
            }.getOrElse { e ->
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: Calculate User year of birth failed" + ExceptionFormatter.format(e, StringBuilder(": "))
                )
            }
        }
    }

    /**
     * An empty hook that subclasses can override to add keys inside the open regs.ext object.
     */
    open fun putRegsExt(regsExt: JSONStringer) {}

    /**
     * Examples of the floor rule: a priceFloor of 1.239 becomes 1.23, and 0.005 becomes 0.01; an
     * exact 0.01 takes the else branch and is also sent as 0.01.
     */
    open fun putImpression(imp: JSONStringer) {
        imp.key("id").value(requestId)
        imp.key("tagid").value(unitId)
        // Floor is rounded down to cents, with a minimum of 0.01
        imp.key("bidfloor").value(if (adRequest.priceFloor > 0.01) floor(adRequest.priceFloor * 100) / 100 else 0.01)
        imp.key("bidfloorcur").value("USD")
        // rwdd is 1 only for the REWARDED format.
        imp.key("secure").value(ServiceLocator.deviceInfo.secure).key("rwdd").value(if (adRequest.format == AdFormat.REWARDED) 1 else 0)
        // Banner and native requests are cast to their mediation request types and sent with instl
        // 0. Every other format is treated as interstitial, with instl 1 and a video object.
        if (adRequest.format.isBanner()) {
            imp.key("instl").value(0).key("banner").`object`()
            putBannerFormat(adRequest as MediationBannerAdRequest, imp)
            imp.endObject()
        } else if (adRequest.format == AdFormat.NATIVE) {
            imp.key("instl").value(0)
            putNativeFormat(adRequest as MediationNativeAdRequest, imp)
        } else {
            imp.key("instl").value(1)
            putVideo(imp)
        }
    }

    open fun putVideo(imp: JSONStringer) {
        imp.key("video").`object`().run {
            key("mimes").array().run {
                value("video/mp4")
                value("video/3gpp")
                value("video/3gpp2")
                value("video/x-m4v")
                endArray()
            }
            key("pos").value(7).key("placement").value(5)
            key("minduration").value(5).key("maxduration").value(90)
            key("linearity").value(1)
            // Non-rewarded video can be skipped after 5 seconds, while rewarded video is only
            // skippable when trackingStatus is 1.
            if (adRequest.format != AdFormat.REWARDED || ServiceLocator.privacy.trackingStatus == 1) {
                key("skip").value(1).key("skipafter").value(5)
            }
            endObject()
        }
    }

    open fun putNativeFormat(request: MediationNativeAdRequest, imp: JSONStringer) {
        imp.key("native").`object`().run {
            // The native request is passed as a string value, so it is serialized as an escaped
            // JSON string rather than a nested object.
            key("request").value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}},{\"id\":11,\"video\":{\"mimes\":[\"video\\/mp4\"],\"minduration\":5,\"maxduration\":60,\"protocols\":[2,3,5,6]}}]}}")
            key("ver").value("1.2")
            endObject()
        }
    }

    open fun putBannerFormat(request: MediationBannerAdRequest, banner: JSONStringer) {
        // Size type 1 maps to 728x90, 2 to 300x250 and 0 to 320x50; any other type sends the
        // request's own width and height.
        when (request.getSizeType()) {
            1 -> {
                banner.key("w").value(728).key("h").value(90)
            }
            2 -> {
                banner.key("w").value(300).key("h").value(250)
            }
            0 -> {
                banner.key("w").value(320).key("h").value(50)
            }
            else -> {
                banner.key("w").value(request.getSize().getWidth())
                banner.key("h").value(request.getSize().getHeight())
            }
        }
    }

    companion object {

        @JvmStatic
        fun putScreenSize(body: JSONStringer) {
            val metrics = ServiceLocator.contextService.getContext().resources.displayMetrics
            val dpWidth = metrics.widthPixels / metrics.density
            val dpHeight = metrics.heightPixels / metrics.density
            body.key("w").value(dpWidth.roundToInt()).key("h").value(dpHeight.roundToInt())
        }

    }
}
