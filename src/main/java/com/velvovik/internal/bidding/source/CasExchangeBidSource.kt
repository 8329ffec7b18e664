/*
 * Builds the exchange's OpenRTB request by overriding the base class's section writers. App info
 * gets an SDK version extension, impressions get display-manager fields, the user gets a network
 * consent string, and video, banner and native blocks are filled per format. Tracking also depends
 * on the stored first purpose consent. When a bid comes back, applyBid copies its size, loss URL
 * and macro-filled markup onto the ad request before the base class applies it.
 */
package com.velvovik.internal.bidding.source

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.velvovik.internal.bidding.OpenRtbBidRequest
import com.velvovik.internal.consent.ConsentPreferences
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.BidRequestData
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import org.json.JSONStringer
import java.lang.ref.WeakReference
import mobileads.MobileAds

/**
 * A null endpoint falls back to DEFAULT_URL.
 */
internal class CasExchangeBidSource(
    data: MediationData,
    request: AdRequest,
    endpoint: String?
) : OpenRtbBidRequest(data, request, endpoint ?: DEFAULT_URL, 5) {

    override fun isTrackingAllowed(): Boolean {
        if (!super.isTrackingAllowed()) return false
        // Reuses the weakly cached preferences. If none are cached or the reference was cleared,
        // it loads the default preferences from the application context and caches a new weak
        // reference.
        val pref: SharedPreferences = ConsentPreferences.preferencesRef?.get()
            ?: PreferenceManager.getDefaultSharedPreferences(
                ServiceLocator.contextService.getContext().applicationContext
            ).also { ConsentPreferences.preferencesRef = WeakReference(it) }
        // '0' denies and '1' grants the first purpose, anything else is unknown
        var purposeConsent: Boolean? = null
        val consents = pref.getString("IABTCF_PurposeConsents", null)
        // Only the first character matters: for example "10" grants and "01" denies, while a
        // missing or empty string leaves consent unknown.
        if (consents != null && consents.length > 0) {
            when (consents[0]) {
                '0' -> purposeConsent = false
                '1' -> purposeConsent = true
            }
        }
        // A denied first purpose blocks tracking even when the base check passed; unknown consent
        // does not.
        if (purposeConsent == false) return false
        return purposeConsent != false || !ServiceLocator.consent.isAllowed()
    }

    override fun putAppInfo(app: JSONStringer) {
        super.putAppInfo(app)
        // key and object return the same JSONStringer, so ext and cas are just names for it.
        // Objects must be closed innermost first, or the stringer throws on unbalanced nesting.
        val ext = app.key("ext").`object`()
        val cas = ext.key("cas").`object`()
        cas.key("ver").value(MobileAds.sdkVersion())
        cas.endObject()
        ext.endObject()
    }

    override fun putImpression(imp: JSONStringer) {
        super.putImpression(imp)
        imp.key("displaymanager").value("cas")
        imp.key("displaymanagerver").value(MobileAds.sdkVersion())
        imp.key("clickBrowser").value(0L)
        // Only rewarded requests are marked as rewarded inventory under ext.prebid.
        if (request.format === AdFormat.REWARDED) {
            val ext = imp.key("ext").`object`()
            val prebid = ext.key("prebid").`object`()
            prebid.key("is_rewarded_inventory").value(1L)
            prebid.endObject()
            ext.endObject()
        }
    }

    override fun putUser(user: JSONStringer) {
        super.putUser(user)
        val consent = ServiceLocator.consent.getNetworkConsent("CASExchange")
        // The ext block is written only when a consent string exists for this network.
        if (consent != null) {
            val ext = user.key("ext").`object`()
            ext.key("consent").value(consent)
            ext.endObject()
        }
    }

    override fun putVideo(imp: JSONStringer) {
        // Rewarded requests describe a video slot. Every other format gets a banner whose single
        // format entry and own size both come from putScreenSize.
        if (request.format === AdFormat.REWARDED) {
            val video = imp.key("video").`object`()
            video.key("mimes").array()
                .value("video/mp4")
                .value("video/3gpp")
                .value("video/webm")
                .value("video/mkv")
                .endArray()
            video.key("protocols").array()
                .value(2)
                .value(5)
                .endArray()
            video.key("pos").value(7)
            video.key("placement").value(5)
            video.key("skip").value(0L)
            video.key("playbackend").value(1L)
            video.key("playbackmethod").array()
                .value(1)
                .endArray()
            video.key("linearity").value(1L)
            video.key("delivery").array()
                .value(3)
                .endArray()
            OpenRtbBidRequest.putScreenSize(video)
            video.key("maxbitrate").value(2500L)
            video.key("minduration").value(5L)
            video.key("maxduration").value(60L)
            video.key("battr").array()
                .value(1)
                .value(2)
                .value(3)
                .value(4)
                .value(5)
                .value(8)
                .value(9)
                .value(10)
                .value(12)
                .value(13)
                .value(14)
                .value(17)
                .value(16)
                .endArray()
            video.endObject()
        } else {
            val banner = imp.key("banner").`object`()
            banner.key("pos").value(7)
            val format = banner.key("format").array()
            // Opens an object inside the format array and lets putScreenSize fill it, then closes
            // the object and the array.
            OpenRtbBidRequest.putScreenSize(format.`object`())
            format.endObject()
            format.endArray()
            OpenRtbBidRequest.putScreenSize(banner)
            banner.key("api").array()
                .value(3)
                .value(5)
                .value(6)
                .value(7)
                .endArray()
            banner.key("battr").array()
                .value(1)
                .value(2)
                .value(3)
                .value(4)
                .value(5)
                .value(8)
                .value(9)
                .value(10)
                .value(12)
                .value(14)
                .value(17)
                .endArray()
            banner.endObject()
        }
    }

    override fun putBannerFormat(request: MediationBannerAdRequest, banner: JSONStringer) {
        val size = request.adSize

        banner.key("api").array()
            .value(3)
            .value(5)
            .value(6)
            .value(7)
            .endArray()
        // Inline or flexible sizes with a resolvable alternative list the alternative first. For
        // example, an alternative of 320×50 with a size of 360×120 gives w=320, h=50 and format
        // [320×50, 360×120]. This branch returns early, so pos and battr are written only for
        // fixed sizes or when no alternative exists.
        if (size.isInline || size.isFlexible) {
            val alt = size.resolveAlternative()
            if (alt != null) {
                banner.key("w").value(alt.getWidth())
                banner.key("h").value(alt.getHeight())
                val format = banner.key("format").array()
                format.`object`()
                format.key("w").value(alt.getWidth())
                format.key("h").value(alt.getHeight())
                format.endObject()
                format.`object`()
                format.key("w").value(size.getWidth())
                format.key("h").value(size.getHeight())
                format.endObject()
                format.endArray()
                return
            }
        }
        banner.key("w").value(size.getWidth())
        banner.key("h").value(size.getHeight())
        val format = banner.key("format").array()
        format.`object`()
        format.key("w").value(size.getWidth())
        format.key("h").value(size.getHeight())
        format.endObject()
        format.endArray()

        banner.key("pos").value(5)
        banner.key("battr").array()
            .value(3)
            .value(4)
            .value(5)
            .value(6)
            .value(7)
            .value(8)
            .value(9)
            .value(10)
            .value(11)
            .value(12)
            .value(13)
            .value(14)
            .value(15)
            .endArray()
    }

    override fun putNativeFormat(request: MediationNativeAdRequest, imp: JSONStringer) {
        // The asset list is sent as a JSON string value, not a nested object, so it must stay
        // valid escaped JSON.
        val native = imp.key("native").`object`()
        // assets v1.2 request format
        native.key("request").value("{\"native\":{\"ver\":\"1.2\",\"context\":1,\"privacy\":1,\"eventtrackers\":[{\"event\":1,\"methods\":[1,2]}],\"assets\":[{\"id\":1,\"title\":{\"len\":140}},{\"id\":2,\"img\":{\"type\":1,\"hmin\":50,\"wmin\":50}},{\"id\":3,\"img\":{\"type\":3,\"hmin\":200,\"wmin\":200}},{\"id\":4,\"data\":{\"type\":1,\"len\":25}},{\"id\":5,\"data\":{\"type\":2,\"len\":140}},{\"id\":6,\"data\":{\"type\":3}},{\"id\":7,\"data\":{\"type\":4}},{\"id\":8,\"data\":{\"type\":6}},{\"id\":9,\"data\":{\"type\":11,\"len\":25}},{\"id\":10,\"data\":{\"type\":12,\"len\":25}}]}}")
        native.key("ver").value("1.2")
        native.endObject()
    }

    /**
     * Without a bid result, only the base applyBid runs. Width and height come from the bid JSON
     * through opt. The loss URL is resolved with zero prices and keeps the AUCTION_LOSS macro
     * literal, because the backslash stops Kotlin templating. The payload is the ad markup with
     * placement and price macros replaced, and the cast requires the request to be an AdRequest.
     */
    override fun applyBid(request: BidRequestData, price: Double, count: Int) {
        bidResult?.let { result ->
            result.json()?.let {
                request.putExtra("cas_exchange_w", it.opt("w"))
                request.putExtra("cas_exchange_h", it.opt("h"))
            }
            result.resolveUrl("lurl", 0.0, 0.0, "\${AUCTION_LOSS}")?.let {
                request.putExtra("cas_loss_url", it)
            }
            (request as AdRequest).bidPayload =
                result.replaceMacros(result.adMarkup(), this.request.placementId, price, "")
        }
        super.applyBid(request, price, count)
    }

    private companion object {
        private const val DEFAULT_URL = "https://ssp-eu.adexchange.example"
    }
}
