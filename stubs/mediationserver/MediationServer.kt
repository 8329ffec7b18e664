// Stand-in for the mediation server: config files and an OpenRTB exchange on one loopback HTTP server.
package mediationserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Serves config files and OpenRTB bids from one loopback server on a free port; start() opens it
 * and stop() closes it. Config replies swap {server} for the server's own URL. Any POST bids on
 * the first imp at its floor plus one, or returns 204 when the floor exceeds the ceiling; notice
 * hits are recorded.
 */
class MediationServer(private val configDir: File, private val ceiling: Double) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://localhost:${server.address.port}"
    @Volatile var lastBidRequest: JSONObject? = null
    val notices: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(): MediationServer {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" -> bid(ex)
            path.startsWith("/config/") -> {
                val file = File(configDir, path.removePrefix("/config/") + ".json")
                if (file.isFile) reply(ex, 200, file.readText().replace("{server}", url)) else reply(ex, 404, null)
            }
            path.startsWith("/notice/") -> {
                notices.add(ex.requestURI.rawQuery?.let { "$path?$it" } ?: path)
                reply(ex, 200, """{"ok":true}""")
            }
            else -> reply(ex, 404, null)
        }
    }

    private fun bid(ex: HttpExchange) {
        val request = try {
            JSONObject(ex.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            return reply(ex, 400, null)
        }
        lastBidRequest = request
        val imp = request.optJSONArray("imp")?.optJSONObject(0) ?: JSONObject()
        val floor = imp.optDouble("bidfloor", 0.0)
        if (floor > ceiling) return reply(ex, 204, null)
        val tagId = imp.optString("tagid")
        val bid = JSONObject()
            .put("id", "bid-" + System.nanoTime())
            .put("impid", imp.opt("id"))
            .put("price", floor + 1.0)
            .put("crid", "crid-$tagId")
            .put("adm", "<html><body>Ad for $tagId at \${AUCTION_PRICE}</body></html>")
            .put("nurl", "$url/notice/win?price=\${AUCTION_PRICE}")
            .put("lurl", "$url/notice/loss?reason=\${AUCTION_LOSS}")
        imp.optJSONObject("banner")?.let { banner ->
            if (banner.has("w") && banner.has("h")) bid.put("w", banner.get("w")).put("h", banner.get("h"))
        }
        val seat = JSONObject().put("bid", JSONArray().put(bid))
        reply(ex, 200, JSONObject().put("id", request.opt("id")).put("seatbid", JSONArray().put(seat)).toString())
    }

    private fun reply(ex: HttpExchange, code: Int, body: String?) {
        val bytes = body?.toByteArray() ?: ByteArray(0)
        if (body != null) ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
