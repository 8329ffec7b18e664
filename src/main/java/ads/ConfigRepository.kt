/*
 * Loads a remote config in one call and turns every failure into an exception.
 */
package ads

import com.velvovik.internal.mediation.RemoteConfig
import com.velvovik.internal.services.AsyncRequestTask
import com.velvovik.internal.services.BidResponse
import com.velvovik.internal.services.HttpRequestBuilder

/**
 * Fetches the remote config of a CAS ID from the mediation config server: GET <url>/<casId>.
 */
class ConfigRepository(private val url: String) {

    fun load(casId: String): RemoteConfig {
        var response: BidResponse? = null
        // The listener must have run by the time run() returns, because the next line reads the
        // response with !!.
        AsyncRequestTask(HttpRequestBuilder("$url/$casId")) { response = it }.run()
        val answer = response!!
        // A transport error is thrown as it is, before the status is checked.
        answer.error?.let { throw it }
        // Any status other than 200 throws, naming the CAS ID and the code.
        if (answer.code != 200) throw IllegalStateException("Remote config of $casId not found: HTTP ${answer.code}")
        return RemoteConfig(answer.json() ?: throw IllegalStateException("Remote config of $casId is not JSON"))
    }
}
