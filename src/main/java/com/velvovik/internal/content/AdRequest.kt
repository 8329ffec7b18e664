/*
 * Drives one ad load from the queue to a result. beginLoad takes the format's queue or waits in
 * it. startAuction then sorts the config's units into bidders and waterfall candidates and starts
 * every bidder with one floor. Each answer comes back through onBidResult, and the last one posts
 * closeAuction, which notifies losers and winner and puts the winner ahead of the waterfall.
 * loadNext loads candidates one at a time until onAgentLoaded succeeds, or the list runs out and
 * fail ends the load.
 */
package com.velvovik.internal.content

import android.util.Log
import android.view.ViewGroup
import ads.AdError
import com.velvovik.internal.ExceptionFormatter
import com.velvovik.internal.bidding.BidRequestBase
import com.velvovik.internal.bidding.BidRequestBuilder
import com.velvovik.internal.bidding.UnitBidRequest
import com.velvovik.internal.mediation.MediationAdapter
import com.velvovik.internal.mediation.MediationData
import com.velvovik.internal.mediation.MediationUtils
import com.velvovik.internal.mediation.RemoteConfig
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.BannerAd
import com.velvovik.mediation.FullscreenAd
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.mediation.bidding.BaseBidRequest
import com.velvovik.mediation.bidding.BidUnit
import com.velvovik.mediation.core.AdRequestBase
import com.velvovik.mediation.core.AdapterRequest
import com.velvovik.mediation.core.BidRequestData
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.AdsExecutor
import mobileads.MobileAds
import java.util.UUID
import kotlin.math.roundToInt

/**
 * One load of an ad of a format. It waits its turn in the format's queue, then runs one auction
 * over the format's units of the remote config: every bidder bids, the highest bid at or above
 * the floor wins and loads, then the units without bidding are tried in config order.
 *
 * A request made for a unit's bid (BidRequestBuilder) is attached to that bid and reports to it.
 */
abstract class AdRequest(@JvmField val format: AdFormat, @JvmField val casId: String) :
    AdRequestBase, BidRequestData, AdapterRequest {

    @JvmField
    var placementId = ""

    /**
     * Read by the exchange agent's loadAd as the markup to show. A null or blank value makes that
     * load fail with no fill.
     */
    @Volatile
    @JvmField
    var bidPayload: String? = null

    /**
     * Set by startAuction to the highest floor among the format's units and used as the one floor
     * for every bidder. For example, floors of 0.5 and 1.2 give 1.2, and no units give 0.0.
     */
    @Volatile
    @JvmField
    var priceFloor = 0.0

    @Volatile
    var callback: AdLoadCallback? = null
        private set

    val logTag: String
        get() = format.getName()

    @JvmField
    val extras = HashMap<String, Any>()

    /**
     * Set only on requests built for a unit's bid. When set, fail reports to this bidder instead
     * of the callback and the queue.
     */
    @Volatile
    internal var bidRequest: BidRequestBase? = null

    /**
     * Guards bidders, bids, candidates, loading and done, which bidder threads and the main thread
     * both touch.
     */
    private val lock = Any()
    private var bidders: List<BidRequestBase> = emptyList()
    /**
     * Answers keyed by bidder, with null for no bid. Insertion order keeps the order of answers,
     * so with the stable sort in closeAuction the earlier of two equal bids wins.
     */
    private val bids = LinkedHashMap<BidRequestBase, Double?>()
    /**
     * Units still to try, each paired with the bidder that won it, or with null for a unit without
     * bidding.
     */
    private val candidates = ArrayDeque<Pair<MediationData, BidRequestBase?>>()
    /**
     * The agent now loading. Results from any other agent are ignored.
     */
    private var loading: FullscreenAd? = null
    /**
     * Set by the first success or failure so that a load ends only once. beginLoad clears it for a
     * new run.
     */
    private var done = false

    fun attachCallback(callback: AdLoadCallback) {
        this.callback = callback
    }

    fun attachBidRequest(request: BidRequestBase) {
        bidRequest = request
    }

    override fun putExtra(key: String, value: Any?) {
        // A null value removes the key rather than storing null.
        synchronized(extras) { if (value == null) extras.remove(key) else extras[key] = value }
    }

    /**
     * A network whose adapter is not valid takes no part.
     */
    fun acceptsAdapter(adapter: MediationAdapter): Boolean = adapter.error == null

    /**
     * Takes the format's queue, or waits in it while another request of the format loads.
     */
    fun beginLoad() {
        // A request can load only after the manager of its CAS ID is built. Otherwise this throws
        // IllegalStateException.
        val adapter = ServiceLocator.getMainAdapter(casId)
            ?: throw IllegalStateException("The manager of $casId is not built")
        val queue = adapter.queueFor(format)
        synchronized(queue.lock) {
            val current = queue.currentRequest
            // When another request holds the queue, this one is added once, its callback joins the
            // pending list, and nothing loads now. A request that already holds the queue passes
            // through and runs its auction again.
            if (current != null && current !== this) {
                if (!queue.queue.contains(this)) {
                    queue.queue.addLast(this)
                    callback?.let { queue.pending.add(it) }
                }
                return
            }
            queue.currentRequest = this
        }
        // Cleared outside the queue lock, so a request that ran before can end once more.
        synchronized(lock) { done = false }
        startAuction(adapter.remote)
    }

    private fun startAuction(remote: RemoteConfig) {
        // Without a loaded remote config, the load fails at once with code 0.
        if (remote.json == null) return fail(AdError(0, "The remote config of $casId is not loaded"))
        val units = remote.units(format)
        priceFloor = units.maxOfOrNull { it.floor } ?: 0.0
        val started = ArrayList<BidRequestBase>()
        synchronized(lock) {
            // Answers and candidates of an earlier run are dropped before new ones are added.
            bids.clear()
            candidates.clear()
        }
        for (data in units) {
            // Units whose network has no adapter are skipped and take no part.
            val network = data.source.adapter ?: continue
            // The network is set up lazily, with this request passed in.
            if (!network.isInitialized()) network.initAds(this)
            // Units of OpenRTB sources bid through createBiddingSource. Other units get the remote
            // data first, and bid through the network's bid unit only when marked for bidding.
            val bidder = if (data.source.sourceId in RTB_SOURCES) {
                MediationUtils.createBiddingSource(this, data, network, remote)
            } else {
                network.config.applyRemoteData(remote, data)
                if (data.bidding) {
                    network.initBidding(format, data)?.let { unit ->
                        val builder = BidRequestBuilder(format, casId)
                        // The builder is a separate request tied to this bidder, so its result or
                        // failure goes to the bid and not to this load.
                        UnitBidRequest(unit, builder).also { builder.attachBidRequest(it) }
                    }
                } else {
                    // Units without bidding join the waterfall in config order.
                    synchronized(lock) { candidates.addLast(data to null) }
                    null
                }
            }
            bidder?.let { started.add(it) }
        }
        // Bidders are stored before any of them starts, so an answer given at once inside
        // onAuctionStart is counted by onBidResult.
        synchronized(lock) { bidders = started }
        // With no bidders, the waterfall starts on the main thread.
        if (started.isEmpty()) return AdsExecutor.onMain { loadNext() }
        val auctionId = UUID.randomUUID().toString()
        for (bidder in started) bidder.onAuctionStart(this, auctionId, priceFloor)
    }

    /**
     * A bidder's answer: its price, or null for no bid. The last answer closes the auction.
     */
    internal fun onBidResult(bidder: BidRequestBase, price: Double?) {
        val closed = synchronized(lock) {
            // An answer from a bidder outside this auction, or a second answer from the same
            // bidder, is ignored.
            if (bidder !in bidders || bids.containsKey(bidder)) return
            bids[bidder] = price
            // The auction closes on the last expected answer, for example the third of three
            // bidders, whether or not anyone bid.
            bids.size == bidders.size
        }
        // Closing is posted rather than run on the answering bidder's thread.
        if (closed) AdsExecutor.post { closeAuction() }
    }

    private fun closeAuction() {
        // A missing bid counts as -1.0, so it fails any floor of zero or more. For example, with
        // floor 1.0 and answers 0.8, 1.5, none and 1.2, the ranking is 1.5 then 1.2.
        val ranked = synchronized(lock) { bids.entries.filter { (it.value ?: -1.0) >= priceFloor } }
            .sortedByDescending { it.value }
        val winner = ranked.firstOrNull()
        // The winner pays its own bid. With no winner the price is 0.0.
        val price = winner?.value ?: 0.0
        for (bidder in bidders) {
            // Every other bidder, including those without a bid, gets a loss notice with the
            // winning price and the bidder count.
            if (bidder !== winner?.key) bidder.sendNotice(BaseBidRequest.LOSS, price, bidders.size)
        }
        if (winner != null) {
            winner.key.applyBid(this, price, bidders.size)
            // The winner goes to the front, so it loads before any waterfall unit.
            synchronized(lock) { candidates.addFirst(winner.key.data to winner.key) }
        }
        loadNext()
    }

    /**
     * Loads the next candidate: the auction's winner first, then the units without bidding.
     */
    private fun loadNext() {
        // An empty candidate list ends the load with no fill.
        val (data, bidder) = synchronized(lock) { candidates.removeFirstOrNull() } ?: return fail(AdError.NO_FILL)
        try {
            // A unit that yields no agent is skipped, and the next one is tried.
            val agent = createAgent(data, bidder) ?: return loadNext()
            // The agent reads this request during loadAd, for example the exchange agent's
            // bidPayload.
            agent.request = this
            agent.source = data.source
            if (bidder != null) {
                // A bid winner is priced at its bid with precision 1. A waterfall unit is priced
                // at its floor, with precision 2 when the floor is above zero and 0 otherwise.
                agent.costPerMille = bids[bidder] ?: 0.0
                agent.revenuePrecision = 1
            } else {
                agent.costPerMille = data.floor
                agent.revenuePrecision = if (data.floor > 0.0) 2 else 0
            }
            if (agent is BannerAd && this is MediationBannerAdRequest) {
                val density = ServiceLocator.getApplicationContext().resources.displayMetrics.density
                // The banner size in dp is turned into pixels: a width of 320 at density 2.0 gives
                // 640.
                agent.layoutParams = ViewGroup.LayoutParams(
                    (adSize.getWidth() * density).roundToInt(), (adSize.getHeight() * density).roundToInt()
                )
            }
            // Set before loadAd, so a result reported during loadAd matches loading.
            synchronized(lock) { loading = agent }
            agent.loadAd()
        } catch (e: Throwable) {
            Log.println(Log.ERROR, TAG, ExceptionFormatter.format(e, StringBuilder("$logTag > ${data.source.name}: Load failed: ")))
            synchronized(lock) { loading = null }
            loadNext()
        }
    }

    private fun createAgent(data: MediationData, bidder: BidRequestBase?): FullscreenAd? {
        val network = data.source.adapter ?: return null
        val builder = bidder?.request as? BidRequestBuilder
        return when {
            // A bid winner's agent comes from its unit through the builder. Other units get a new
            // banner or full screen agent, chosen by format.
            builder != null -> (builder.loadBid(network) as? BidUnit)?.requireAgent()
            format.isAdView() -> network.initBanner(data)
            else -> network.initInterstitial(data)
        }
    }

    internal fun onAgentLoaded(agent: FullscreenAd) {
        synchronized(lock) {
            // Only the loading agent can finish the load, and only once.
            if (agent !== loading || done) return
            done = true
        }
        // The tracker is attached before the app's callback sees the ad.
        agent.tracker = ImpressionTracker(agent, format, casId)
        callback?.onAdLoaded(this, agent)
        // The format's queue is told of the finish with a null error.
        ServiceLocator.getMainAdapter(casId)?.queueFor(format)?.onRequestCompleted(this, null)
    }

    internal fun onAgentFailed(agent: FullscreenAd, error: AdError) {
        // A late or stale failure is dropped. A current one moves to the next candidate on the
        // main thread without ending the load.
        synchronized(lock) { if (agent !== loading || done) return }
        if (MobileAds.settings.debugMode) {
            Log.println(Log.DEBUG, TAG, "$logTag > ${agent.sourceName}: Load failed: $error")
        }
        AdsExecutor.onMain { loadNext() }
    }

    /**
     * Ends the load with an error. A request made for a unit's bid fails that bid instead.
     */
    fun fail(error: AdError) {
        // A bid builder's failure fails its bid and leaves done, the callback and the queue
        // untouched.
        bidRequest?.let { return it.onBidFailed(error) }
        synchronized(lock) {
            if (done) return
            done = true
        }
        callback?.onLoadFailed(this, error)
        ServiceLocator.getMainAdapter(casId)?.queueFor(format)?.onRequestCompleted(this, error)
    }

    /**
     * The ids in RTB_SOURCES are exactly the source-table entries that use the exchange adapter.
     */
    private companion object {
        const val TAG = "CAS.AI"

        /**
         * Sources that bid over OpenRTB.
         */
        val RTB_SOURCES = setOf(1, 3, 8, 15, 25)
    }
}
