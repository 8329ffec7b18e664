package ads

import com.velvovik.internal.mediation.RemoteConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the remote config of a CAS ID from the mediation config server: GET <url>/<casId>.
 */
class ConfigRepository(private val url: String) {

    fun load(casId: String): RemoteConfig {
        val connection = URL("$url/$casId").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            val code = connection.responseCode
            if (code != 200) throw IllegalStateException("Remote config of $casId not found: HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return RemoteConfig(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }
}
